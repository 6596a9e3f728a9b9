package io.gitee.malbolge.auth.model;

import java.util.List;

import lombok.Data;

/**
 * 角色授权
 *
 */
@Data
public class AuthVo {
    /**
     * 角色授权主键
     */
    private String roleAuthId;

    /**
     * 授权资源集合
     */
    private List<String> source;
}
