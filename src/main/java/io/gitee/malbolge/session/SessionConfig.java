/*
 * Binds the "session" properties: the cookie and parameter names (client, token, user, org, trace,
 * call, ticket), session and auto-login timeouts, the auto-login URL, the logout path and its
 * redirect, and path rule lists mapped under "rule". It also contributes a default
 * AutoLoginHandler bean, created only when the application defines none, that performs the
 * auto-login call as a plain HTTP GET with the JDK client.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.util.URLUtil;

import com.fasterxml.jackson.databind.JsonNode;

import io.gitee.malbolge.annotation.AutoImport;
import io.gitee.malbolge.annotation.ReverseMapping;
import io.gitee.malbolge.model.ApiResultException;
import io.gitee.malbolge.util.JsonUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 会话配置
 */
@Data
@ConfigurationProperties("session")
@AutoImport
public class SessionConfig {

    /**
     * 是否启用
     */
    private boolean enabled = true;

    /**
     * 客户端标识
     */
    private String clientKey = "cid";

    /**
     * Token标识
     */
    private String tokenKey = "tkn";

    /**
     * 用户标识
     */
    private String userKey = "uid";

    /**
     * 组织标识
     */
    private String orgKey = "oid";

    /**
     * 追踪Key
     */
    private String traceKey = "tid";

    /**
     * 调用Key
     */
    private String callKey = "rqk";

    /**
     * Ticket标识
     */
    private String ticketKey = "_tk";

    /**
     * 标识域
     */
    private String domain;

    /**
     * 会话超时时间
     */
    private Duration timeout = Duration.ofHours(8L);

    /**
     * 自动登录服务器地址
     */
    private String autoLoginUrl;

    /**
     * 自动登录缓存超时时间
     */
    private Duration autoTimeout = Duration.ofHours(8L);

    /**
     * 登出接口地址
     */
    private String logoutAction = "/logout";

    /**
     * 登出完成后页面跳转<br/>
     * 默认server.servlet.context-path
     */
    @Value("${server.servlet.context-path:/}")
    private String logoutRedirect;

    /**
     * Session必须验证的路径列表
     */
    @ReverseMapping(prefix = "rule", match = "require")
    private List<String> requireVerify = List.of();

    /**
     * Session验证排除的路径列表
     */
    @ReverseMapping(prefix = "rule", match = "ignore")
    private List<String> ignoreVerify = List.of("/login");

    /**
     * Session兼容验证的路径列表
     */
    @ReverseMapping(prefix = "rule", match = "compat")
    private List<String> compatVerify = List.of();

    /**
     * 请求授权list
     */
    private List<Map<String, String>> authorize = List.of();

    /**
     * 自动登录处理器
     */
    @Bean
    @ConditionalOnMissingBean(AutoLoginHandler.class)
    AutoLoginHandler noneHandler() {
        // The anonymous handler keeps one HttpClient for the life of the bean and reuses it for
        // every auto-login call.
        return new AutoLoginHandler() {
            private final HttpClient client = HttpClient.newHttpClient();

            @Override
            @SneakyThrows
            protected JsonNode request(String autoLoginUrl, Map<String, String> params) {
                // Parameters become the query string, for example "?uid=u1&oid=". Because '?' is
                // always appended, the configured URL must not already contain a query.
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(autoLoginUrl + '?' + URLUtil.buildQuery(params, StandardCharsets.UTF_8)))
                    .GET()
                    .build();
                // The call blocks until the response arrives; @SneakyThrows rethrows IOException
                // or InterruptedException unchecked.
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();
                String body = response.body();
                // Any status other than 200 fails with the status and body, including redirects,
                // which a default JDK client does not follow.
                if (status != 200) {
                    throw new ApiResultException("自动登录发生错误：" + status + "," + body);
                }
                // Only the transport status is checked here; the JSON "code" field is checked
                // again by the caller in autoLogin.
                return JsonUtil.read(body);
            }
        };
    }
}
