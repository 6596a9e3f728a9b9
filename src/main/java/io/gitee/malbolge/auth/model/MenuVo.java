package io.gitee.malbolge.auth.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 菜单
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MenuVo extends AuthVo {

    /**
     * 主键
     */
    private String id;

    /**
     * 父级ID
     */
    private String parentId;

    /**
     * 名称
     */
    private String name;

    /**
     * 类型
     */
    private String type;

    /**
     * 地址
     */
    private String url;

    /**
     * 打开方式
     */
    private String mode;

    /**
     * 图标
     */
    private String icon;

    /**
     * 排序
     */
    private Integer order;
}
