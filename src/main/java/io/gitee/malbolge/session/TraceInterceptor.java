/*
 * Gives each browser a trace id. It reuses the trace cookie or creates a uuid4, rewrites the
 * cookie so it lasts seven days from each request, and records it on the session. If a call-key
 * cookie is present, it also records that before continuing the chain. before() names
 * SessionInterceptor.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.servlet.HttpInterceptor;
import io.gitee.malbolge.util.UuidUtil;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.util.Set;

/**
 * trace拦截器
 */
@AutoSpi(HttpInterceptor.class)
public class TraceInterceptor extends HttpInterceptor {

    @Resource
    private SessionConfig config;

    @Override
    protected void intercept() throws Exception {
        var cookie = cookie(config.getTraceKey());
        if (StrUtil.isBlank(cookie)) {
            cookie = UuidUtil.uuid4();
        }
        // The cookie is re-sent on every request, so its seven-day lifetime restarts with each
        // visit; 7 days is 604800 seconds.
        cookie(config.getTraceKey(), cookie, (int) Duration.ofDays(7).toSeconds(), config.getDomain());
        var session = getSession();
        session.setTraceKey(cookie);
        var callKey = cookie(config.getCallKey());
        if (StrUtil.isNotBlank(callKey)) {
            session.setCallKey(callKey);
        }
        next();
    }

    @Override
    public Set<Class<? extends HttpInterceptor>> before() {
        return Set.of(SessionInterceptor.class);
    }
}
