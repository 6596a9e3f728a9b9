package io.gitee.malbolge.auth.mapper;

import io.gitee.malbolge.auth.entity.SysAllotRole;
import io.gitee.malbolge.basic.mapper.BasicMapper;

/**
 * 角色分配 Mapper
 *
 */
public interface SysAllotRoleMapper extends BasicMapper<SysAllotRole> {
}
