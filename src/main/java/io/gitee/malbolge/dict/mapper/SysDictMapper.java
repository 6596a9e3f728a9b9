package io.gitee.malbolge.dict.mapper;

import io.gitee.malbolge.basic.mapper.BasicMapper;
import io.gitee.malbolge.dict.entity.SysDict;

/**
 * 字典 Mapper。
 */
public interface SysDictMapper extends BasicMapper<SysDict> {
}
