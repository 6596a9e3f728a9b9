/*
 * Binds the cors.* properties into a Spring CorsConfiguration. The configuration is built once,
 * after binding, and CorsInterceptor reads it through the package-private getter.
 */
package io.gitee.malbolge.servlet;

import io.gitee.malbolge.annotation.AutoImport;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.web.cors.CorsConfiguration;

/**
 * @see CorsConfiguration
 */
@Data
@ConfigurationProperties(prefix = "cors")
@AutoImport
public class CorsConfig implements InitializingBean {

    /**
     * Null until afterPropertiesSet runs. It can be read only inside the package, and no setter is
     * generated, so properties never set it.
     */
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.NONE)
    private CorsConfiguration configuration;

    /**
     * 允许的域名
     * <ul>
     *  <li>不能设置*，不安全</li>
     *  <li>HTTP和HTTPS不通用</li>
     * </ul>
     */
    private List<String> domain;

    /**
     * 是否允许携带令牌(cookie)
     */
    private boolean credential = true;

    /**
     * Runs after the properties are bound, so domain and credential already hold their configured
     * values. Any header and any method are allowed, but only the listed origins.
     */
    public void afterPropertiesSet() {
        // 该类线程安全，可以作为一个全局bean使用
        configuration = new CorsConfiguration();
        configuration.addAllowedHeader(CorsConfiguration.ALL);
        configuration.addAllowedMethod(CorsConfiguration.ALL);
        configuration.setAllowCredentials(credential);
        configuration.setAllowedOrigins(domain);
    }
}
