/*
 * Runs the rest of the chain first and then takes over the configured logout path, but only when
 * sessions are enabled and the downstream result is an ApiResult with HTTP 404, meaning nothing
 * else answered it. In that case it logs out the current session and redirects, using redirect_uri
 * only when it is a local path and the configured logout redirect otherwise.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.model.ApiResult;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.servlet.HttpInterceptor;

import jakarta.annotation.Resource;

import java.util.Set;

/**
 * 登出拦截器
 */
@AutoSpi(HttpInterceptor.class)
public class LogoutInterceptor extends HttpInterceptor {

    @Resource
    private SessionConfig config;

    @Override
    protected void intercept() throws Exception {
        // Calling next() first lets an application handler mapped to the logout path answer on its
        // own; only an unhandled 404 result is replaced.
        next();
        // 是否启用
        if (!config.isEnabled()) {
            return;
        }
        // 登出接口判断
        if (ObjUtil.notEqual(config.getLogoutAction(), requestPath())) {
            return;
        }
        // 仅处理404响应
        if (!(responseBody() instanceof ApiResult result) || ObjUtil.notEqual(result.http(), 404)) {
            return;
        }
        // 退出登录
        UserSession session = getSession();
        session.logout();
        // 页面跳转
        String redirectUri = parameter("redirect_uri");
        if (!isLocalPath(redirectUri)) {
            redirectUri = config.getLogoutRedirect();
        }
        redirect(redirectUri);
    }

    private static boolean isLocalPath(String uri) {
        return StrUtil.isNotBlank(uri)
            && uri.startsWith("/")
            && !uri.startsWith("//")
            && uri.chars().noneMatch(c -> c == '\\' || Character.isISOControl(c));
    }

    /**
     * Lists SessionInterceptor in the after set, ordering this interceptor relative to it.
     */
    @Override
    public Set<Class<? extends HttpInterceptor>> after() {
        return Set.of(SessionInterceptor.class);
    }
}
