package io.gitee.malbolge.dict.mapper;

import io.gitee.malbolge.basic.mapper.BasicMapper;
import io.gitee.malbolge.dict.entity.SysDictItem;

/**
 * 字典项 Mapper。
 */
public interface SysDictItemMapper extends BasicMapper<SysDictItem> {
}
