/*
 * Maps a row of sys_dict_item in the dictionary data source: one entry of a dictionary, linked to
 * its SysDict by dictId and to a parent entry by parentId, which lets a tree dictionary nest
 * entries. Each entry carries a name, a value and an order.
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
 * 字典项
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Table(value = "sys_dict_item", dataSource = DICT.DS)
public class SysDictItem extends SysFieldEntity {

    private static final long serialVersionUID = 1L;

    /**
     * On insert, MyBatis-Flex fills this key with a generated UUID string.
     */
    @Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)
    private String id;

    /**
     * 字典ID
     */
    @Column
    private String dictId;

    /**
     * 父级ID，根为 "0"
     */
    @Column
    private String parentId;

    /**
     * 名称
     */
    @Column
    private String name;

    /**
     * 值，字典内唯一
     */
    @Column
    private String value;

    /**
     * 排序
     */
    @Column
    private Integer order;
}
