package io.gitee.malbolge.auth;

import io.gitee.malbolge.annotation.ScanModule;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 权限配置
 */
@ScanModule
@Data
@ConfigurationProperties(prefix = "auth")
public class AuthConfig {

    /**
     * 接口校验
     */
    private String apiVerifySource;

}
