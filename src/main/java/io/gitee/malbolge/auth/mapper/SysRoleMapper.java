package io.gitee.malbolge.auth.mapper;

import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.basic.mapper.BasicMapper;

/**
 * 角色 Mapper
 *
 */
public interface SysRoleMapper extends BasicMapper<SysRole> {
}
