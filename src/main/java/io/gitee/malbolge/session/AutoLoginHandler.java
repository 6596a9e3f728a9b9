/*
 * Resolves a user session for a request when an auto-login URL is configured. It reads the user
 * and org cookies and first tries to reuse a stored session whose id starts with the prefix built
 * from the token key and user key. Only when no usable session is found does it call the
 * subclass's request hook against the auto-login URL. That response must carry code 200; its
 * "session" node is copied into the caller's session, the session is logged in, and its "extra"
 * string map is written through the session's extra store.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.JsonNode;

import io.gitee.malbolge.model.ApiResultException;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.util.JsonUtil;
import io.gitee.malbolge.util.ServletUtil;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 自动登录
 */
public abstract class AutoLoginHandler {

    @Resource
    protected SessionConfig config;

    @Resource
    protected SessionStorage storage;

    /**
     * 请求用户信息
     *
     * @param autoLoginUrl 自动登录地址
     * @param params       请求参数
     */
    protected abstract JsonNode request(String autoLoginUrl, Map<String, String> params);

    /**
     * 自动登录<br/>
     * 优先复用已存在的会话，不存在时请求自动登录地址
     */
    public void autoLogin(UserSession session, String tokenKey, Map<String, String> auth, HttpServletRequest request) {
        // A blank auto-login URL turns the feature off, so the session is left untouched and no
        // cookie is required.
        if (StrUtil.isBlank(config.getAutoLoginUrl())) {
            return;
        }
        // 读取用户标识
        String userKey = ServletUtil.cookieValue(request, config.getUserKey());
        if (StrUtil.isBlank(userKey)) {
            // Once auto-login is configured the user cookie is mandatory, and a blank value fails
            // the request instead of reaching the remote call.
            throw new ApiResultException("自动登录未指定用户");
        }
        String prefix = UserSession.sessionIdPrefix(tokenKey, userKey);
        // A missing org cookie becomes "" so it can still be sent as a parameter and appended to
        // the prefix.
        String orgKey = StrUtil.blankToDefault(ServletUtil.cookieValue(request, config.getOrgKey()), "");
        // 查找session
        Set<String> userKeys = storage.searchSession(prefix);
        if (CollUtil.isNotEmpty(userKeys)) {
            String key;
            if (StrUtil.isBlank(orgKey)) {
                // Without an org, any stored session for the user is accepted, and which one is
                // taken depends on the iteration order of the returned set.
                key = CollUtil.getFirst(userKeys);
            } else {
                // With an org, only the exact id prefix + orgKey matches: for org "o1" only that
                // session is accepted, and sessions of other orgs are ignored.
                String target = prefix + orgKey;
                key = userKeys.stream()
                    .filter(i -> ObjUtil.equals(i, target))
                    .findFirst()
                    .orElse(null);
            }
            // 已存在sessionId
            if (StrUtil.isNotBlank(key)) {
                UserSession attrs = storage.getSession(key);
                // A listed key may already be gone from storage when read; null then falls through
                // to the remote login instead of failing.
                if (Objects.nonNull(attrs)) {
                    session.putAll(attrs);
                    return;
                }
            }
        }
        // 查找不到session
        autoLogin(session, userKey, orgKey);
    }

    /**
     * 自动登录
     */
    public void autoLogin(UserSession session, String userKey, String orgKey) {
        // Parameters use the configured cookie names, so the remote side receives, for example,
        // uid=u1 and oid= for a blank org.
        Map<String, String> params = new HashMap<>();
        params.put(config.getUserKey(), userKey);
        params.put(config.getOrgKey(), orgKey);
        JsonNode result = request(config.getAutoLoginUrl(), params);
        // 响应结果
        if (Objects.isNull(result)) {
            throw new ApiResultException("自动登录未返回数据");
        }
        // 服务端错误响应
        int code = result.at("/code").asInt();
        if (code != 200) {
            String msg = result.at("/msg").asText();
            if (StrUtil.isBlank(msg)) {
                // Falls back to the whole JSON when "msg" is blank so the error always carries
                // detail.
                msg = result.toString();
            }
            throw new ApiResultException("自动登录发生错误：" + msg);
        }
        // 登录成功
        UserSession attrs = JsonUtil.convert(result.at("/session"), UserSession.class);
        session.putAll(attrs);
        // The session is marked logged in only after the remote attributes have been copied in,
        // and the extras are written after that.
        session.login();
        Map<String, String> map = JsonUtil.convert(result.at("/extra"), JsonUtil.mss);
        if (CollUtil.isNotEmpty(map)) {
            UserSession.Extra extra = session.extra();
            map.forEach(extra::set);
        }
    }
}
