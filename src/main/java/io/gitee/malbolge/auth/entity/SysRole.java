/*
 * Maps a row of sys_role in the auth data source: a named role with a label and the id of another
 * role it extends, plus inherited audit and logical delete columns.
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
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 角色
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Table(value = "sys_role", dataSource = AUTH.DS)
public class SysRole extends SysFieldEntity {

    private static final long serialVersionUID = 1L;

    /**
     * On insert, MyBatis-Flex fills this key with a generated UUID string.
     */
    @Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)
    private String id;

    /**
     * 名称
     */
    @Column
    private String name;

    /**
     * 标识，唯一
     */
    @Column
    private String label;

    /**
     * 继承的角色ID
     */
    @Column
    private String extendId;
}
