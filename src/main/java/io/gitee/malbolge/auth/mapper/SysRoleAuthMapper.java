package io.gitee.malbolge.auth.mapper;

import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.basic.mapper.BasicMapper;

/**
 * 角色授权 Mapper
 *
 */
public interface SysRoleAuthMapper extends BasicMapper<SysRoleAuth> {
}
