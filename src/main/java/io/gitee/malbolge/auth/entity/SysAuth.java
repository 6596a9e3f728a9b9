/*
 * Maps a row of sys_auth in the auth data source. Rows form a tree of permission nodes linked by
 * parentId, and each has a type, a uri, an order and free JSON data. Lombok generates the builder
 * and both constructors, and the audit and logical delete columns are inherited.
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
 * 系统权限：菜单、路由、接口和功能
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(value = "sys_auth", dataSource = AUTH.DS)
public class SysAuth extends SysFieldEntity {

    private static final long serialVersionUID = 1L;

    /**
     * On insert, MyBatis-Flex fills this key with a generated UUID string.
     */
    @Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)
    private String id;

    /**
     * 父级ID，根为 menus、routes 或 apis
     */
    @Column
    private String parentId;

    /**
     * 名称
     */
    @Column
    private String name;

    /**
     * 类型，见 AUTH
     */
    @Column
    private String type;

    /**
     * 地址、路径或引用的值
     */
    @Column
    private String uri;

    /**
     * 排序
     */
    @Column
    private Integer order;

    /**
     * 备注
     */
    @Column
    private String remark;

    /**
     * 额外数据（json），如菜单的 mode 和 icon
     */
    @Column
    private String data;
}
