package io.gitee.malbolge.auth.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 路由
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RouteVo extends AuthVo {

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
     * 路径
     */
    private String path;

    /**
     * 排序
     */
    private Integer order;
}
