package io.gitee.malbolge.file.mapper;

import io.gitee.malbolge.basic.mapper.BasicMapper;
import io.gitee.malbolge.file.entity.SysFile;

/**
 * 文件 Mapper 接口
 */
public interface SysFileMapper extends BasicMapper<SysFile> {

}
