package io.gitee.malbolge.auth.model;

import io.gitee.malbolge.auth.entity.SysRole;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 带角色分配主键的角色信息
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RoleVo extends SysRole {
    /**
     * 角色分配主键
     */
    private String allotRoleId;
}
