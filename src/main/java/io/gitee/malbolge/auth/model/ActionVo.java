package io.gitee.malbolge.auth.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 路由功能
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ActionVo extends AuthVo {

    /**
     * 主键
     */
    private String id;

    /**
     * 所属路由ID
     */
    private String parentId;

    /**
     * 类型
     */
    private String type;

    /**
     * 标识
     */
    private String label;

    /**
     * 值，引用时为接口ID
     */
    private String value;

    /**
     * 备注
     */
    private String remark;

    /**
     * 引用的接口名称
     */
    private String refName;

    /**
     * 引用的接口路径
     */
    private String refPath;
}
