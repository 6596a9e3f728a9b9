/*
 * Maps the sys_allot_role table in the AUTH.DS data source. Each row assigns a role to a target
 * named by a link category (linkName) and a link id. Lombok generates accessors, a builder and
 * equals/hashCode that include the superclass fields. The role field is not a column; it carries
 * the joined role data.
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
 * 角色分配
 */
@Data
@EqualsAndHashCode(callSuper=true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(value = "sys_allot_role", dataSource = AUTH.DS)
public class SysAllotRole extends SysFieldEntity {
    /**
     * Fixed serialization version for this entity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * On insert, the key generator fills this with a UUID string.
     */
    @Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)
    private String id;

    /**
     * 角色ID
     */
    @Column
    private String roleId;

    /**
     * 链接类别
     */
    @Column
    private String linkName;

    /**
     * 链接ID
     */
    @Column
    private String linkId;

    //-----------联查-----------//

    /**
     * 角色信息
     */
    @Column(ignore = true)
    private SysRole role;

}
