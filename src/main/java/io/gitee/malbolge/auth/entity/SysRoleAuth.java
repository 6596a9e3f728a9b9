/*
 * Maps the sys_role_auth table in the AUTH.DS data source, pairing one role id with one permission
 * id. SysRoleAuthController also binds request parameters to it: authId and id may then hold
 * comma-separated lists. The non-column role and auth fields carry conditions for the optional
 * joins in its query endpoint.
 */
package io.gitee.malbolge.auth.entity;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;
import com.mybatisflex.core.keygen.KeyGenerators;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.basic.entity.SysFieldEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 角色权限关联
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(value = "sys_role_auth", dataSource = AUTH.DS)
public class SysRoleAuth extends SysFieldEntity {
    /**
     * Fixed serialization version for this entity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * When saved, the key generator assigns a UUID string; attach returns these ids.
     */
    @Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)
    private String id;

    /**
     * 角色ID
     */
    @Column
    private String roleId;

    /**
     * 权限ID
     */
    @Column
    private String authId;

    //-----------接收页面传参-----------//

    /**
     * 角色信息
     */
    @Column(ignore = true)
    private SysRole role;

    /**
     * 权限信息
     */
    @Column(ignore = true)
    private SysAuth auth;

}
