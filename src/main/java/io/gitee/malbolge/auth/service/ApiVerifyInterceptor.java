/*
 * Blocks API calls that a logged-in, non-super user's roles are not granted, but only when an API
 * verify source is configured. For each request path it reads the granted role ids from a Redis
 * hash, or on a miss loads them from SysAuthService and caches them. It runs after
 * SessionInterceptor so the session is in place. At startup it records the configured source as a
 * key in the map that appendMapping returns.
 */
package io.gitee.malbolge.auth.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.auth.AuthConfig;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.model.ApiCode;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.orm.AppendDataSource;
import io.gitee.malbolge.servlet.HttpInterceptor;
import io.gitee.malbolge.session.SessionInterceptor;
import io.gitee.malbolge.util.JsonUtil;
import io.gitee.malbolge.util.RedisUtil;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

/**
 * Api校验拦截器
 *
 */
@AutoSpi(HttpInterceptor.class)
public class ApiVerifyInterceptor extends HttpInterceptor implements InitializingBean, AppendDataSource {
    /**
     * Keys are source names with null values; filled only in afterPropertiesSet and handed out by
     * appendMapping.
     */
    private final Map<String, String> mapping = new HashMap<>();

    @Resource
    private AuthConfig config;

    @Resource
    private SysAuthService authService;

    @Override
    protected void intercept() throws Exception {
        String source = config.getApiVerifySource();
        // A blank source turns the whole check off, and the request goes straight to next().
        if (StrUtil.isNotBlank(source)) {
            UserSession session = getSession();
            if (session.isLogin() && !session.isSuperUser()) {
                // 不区分用户是否为租户信息
                String key = "auth:apis";
                String path = requestPath();
                // One hash serves all tenants: the field is the request path and the value is a
                // JSON list of role ids.
                String text = RedisUtil.hash.get(key, path);
                List<String> roleIds;
                if (StrUtil.isNotBlank(text)) {
                    roleIds = JsonUtil.read(text, JsonUtil.ls);
                }
                else {
                    // A cache miss queries the database, and the result is stored even when no
                    // role is granted.
                    roleIds = authService.queryApiGrantRoleIds(path);
                    // 无论是否存在授权角色都缓存
                    RedisUtil.hash.put(key, path, JsonUtil.toString(roleIds));
                }

                // A path with no granted roles is open to any logged-in user; otherwise the
                // session's extended role ids must share at least one id with the grants.
                if (CollUtil.isNotEmpty(roleIds)) {
                    List<String> extendRoleIds = session.getExtendRoleIds();
                    if (!CollUtil.containsAny(roleIds, extendRoleIds)) {
                        // Api未授权
                        throw new BusinessException(ApiCode.API_UNAUTHORIZED, "接口未授权：" + SpringApi.projectName() + " " + path);
                    }
                }
            }
        }

        // Reached after the check passes or when it is skipped; a failed check throws before this
        // call.
        next();
    }

    @Override
    public Set<Class<? extends HttpInterceptor>> after() {
        return Set.of(SessionInterceptor.class);
    }

    @Override
    public void afterPropertiesSet() {
        String source = config.getApiVerifySource();
        if (StrUtil.isNotBlank(source)) {
            // putIfAbsent keeps any value already stored for the same source.
            mapping.putIfAbsent(source, null);
        }
    }

    @Override
    public Map<String, String> appendMapping() {
        return mapping;
    }
}
