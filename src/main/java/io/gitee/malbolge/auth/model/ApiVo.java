package io.gitee.malbolge.auth.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 接口
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ApiVo extends AuthVo {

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
     * 路径
     */
    private String path;
}
