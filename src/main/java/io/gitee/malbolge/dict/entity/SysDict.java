/*
 * Maps a row of sys_dict in the dictionary data source: a dictionary with a label, a name and an
 * integer type, plus inherited audit and logical delete columns. Its entries are SysDictItem rows
 * that point back to it by dictId.
 */
package io.gitee.malbolge.dict.entity;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;
import com.mybatisflex.core.keygen.KeyGenerators;

import io.gitee.malbolge.basic.entity.SysFieldEntity;
import io.gitee.malbolge.dict.consts.DICT;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 字典
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Table(value = "sys_dict", dataSource = DICT.DS)
public class SysDict extends SysFieldEntity {

    private static final long serialVersionUID = 1L;

    /**
     * On insert, MyBatis-Flex fills this key with a generated UUID string.
     */
    @Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)
    private String id;

    /**
     * 标识，唯一
     */
    @Column
    private String label;

    /**
     * 名称
     */
    @Column
    private String name;

    /**
     * 类型：1 列表，2 树
     */
    @Column
    private Integer type;
}
