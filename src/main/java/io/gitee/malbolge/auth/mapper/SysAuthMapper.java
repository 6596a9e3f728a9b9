package io.gitee.malbolge.auth.mapper;

import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.basic.mapper.BasicMapper;

/**
 * 资源许可 Mapper
 *
 */
public interface SysAuthMapper extends BasicMapper<SysAuth> {
}
