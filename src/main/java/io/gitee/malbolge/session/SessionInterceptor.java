/*
 * Authenticates each request before the rest of the interceptor chain runs, when the session
 * config enables it. intercept installs doLogin and doLogout as the session's login and logout
 * callbacks and runs verify, which tries three credentials in turn: the client-key cookie against
 * stored sessions, the token cookie against the configured authorize entries, or a ticket carried
 * in the Referer URL. It then calls next, and in a finally block removes the callbacks and
 * persists the session. init and clear attach a SessionExtra to the session and reset the
 * storage's per-thread snapshot.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.model.ApiCode;
import io.gitee.malbolge.model.ApiResultException;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.servlet.HttpInterceptor;
import io.gitee.malbolge.util.UuidUtil;

import jakarta.annotation.Resource;

import java.time.Duration;

/**
 * session拦截器
 */
@AutoSpi(HttpInterceptor.class)
public class SessionInterceptor extends HttpInterceptor {

    @Resource
    private SessionConfig config;
    @Resource
    private SessionStorage storage;
    @Resource
    private AutoLoginHandler handler;

    /**
     * Calling storage.init clears SessionStorage's thread-local snapshot, so saveSession does not
     * compare this request's session against JSON left over from earlier work on the same thread.
     */
    @Override
    protected void init() {
        //初始化会话
        var session = getSession();
        var extra = new SessionExtra(storage, session);
        session.setExtra(extra);
        //初始化存储
        storage.init();
    }

    @Override
    protected void clear() {
        //清理会话
        var session = getSession();
        session.setExtra(null);
        //清理存储
        storage.clear();
    }

    @Override
    protected void intercept() throws Exception {
        if (config.isEnabled()) {
            var session = getSession();
            // The callbacks are installed before verify and next, so a login or logout done by
            // verification or downstream code reaches doLogin or doLogout. The finally block
            // detaches them and saves the session even when verify or next throws.
            try {
                session.setLoginHandler(this::doLogin);
                session.setLogoutHandler(this::doLogout);
                verify(session);
                next();
            } finally {
                session.setLoginHandler(null);
                session.setLogoutHandler(null);
                saveSession(session);
            }
        } else {
            next();
        }
    }

    /**
     * 是否忽略验证
     *
     * @return 是否忽略验证
     */
    protected final boolean isIgnore() {
        return config.getIgnoreVerify().stream().anyMatch(this::antPath)
                && config.getRequireVerify().stream().noneMatch(this::antPath);
    }

    /**
     * 是否兼容验证
     *
     * @return 是否兼容验证
     */
    protected final boolean isCompat() {
        // On compat paths, and on the configured logout action path, verify swallows its
        // ApiResultException and the request proceeds without a login.
        return ObjUtil.equals(requestPath(), config.getLogoutAction())
                || config.getCompatVerify().stream().anyMatch(this::antPath);
    }

    /**
     * 是否需要跳过验证
     *
     * @param session 会话信息
     * @return 是否跳过验证
     */
    protected final boolean skip(UserSession session) {
        // The isLogin check stops a second verify from re-authenticating a session that is already
        // logged in.
        return !config.isEnabled()
                || session.isLogin()
                || isIgnore();
    }

    /**
     * 从Cookie中获取客户端密钥
     *
     * @return 客户端密钥
     */
    protected final String getClientKeyByCookie() {
        return cookie(config.getClientKey());
    }

    /**
     * 从Cookie中获取令牌密钥
     *
     * @return 令牌密钥
     */
    protected final String getTokenKeyByCookie() {
        return cookie(config.getTokenKey());
    }

    /**
     * 请求验证
     *
     * @param session 会话信息
     */
    protected final void verify(UserSession session) {
        //避免重复验证
        if (skip(session)) {
            return;
        }
        try {
            //先获取客户密钥
            var clientKey = getClientKeyByCookie();
            if (StrUtil.isBlank(clientKey)) {
                //再获取令牌密钥
                var tokenKey = getTokenKeyByCookie();
                if (StrUtil.isBlank(tokenKey)) {
                    //最后检测票据密钥
                    if (ticketVerify()) {
                        return;
                    }
                    throw new ApiResultException(ApiCode.MISS_CERT, "缺少凭证");
                }
                //验证授权
                final var authorize = config.getAuthorize();
                if (CollUtil.isEmpty(authorize)) {
                    throw new ApiResultException(ApiCode.MISS_AUTHORIZE, "未配置授权信息");
                }
                // Only the first authorize entry whose "token" value equals the cookie is used, so
                // a duplicate token later in the list is never reached.
                var auth = authorize.stream()
                        .filter(map -> ObjUtil.equals(tokenKey, map.get("token")))
                        .findFirst()
                        .orElse(null);
                if (auth == null) {
                    throw new ApiResultException(ApiCode.INVALID_TOKEN, "无效的token");
                }
                // The token key is set before autoLogin. If the login goes through doLogin, the
                // non-blank token stops it from minting a client key, so no client-key cookie is
                // written for token logins.
                session.setTokenKey(tokenKey);
                handler.autoLogin(session, tokenKey, auth, request());
            } else {
                //验证会话
                var attrs = storage.getSession(clientKey);
                if (attrs != null) {
                    // The stored attributes are merged into the session. The ticketVerify call
                    // that follows may still replace them when the Referer carries a ticket for a
                    // different stored session.
                    session.putAll(attrs);
                    session.setClientKey(clientKey);
                    //检测票据是否需要切换会话
                    ticketVerify();
                } else {
                    //换用票据再次尝试
                    if (!ticketVerify()) {
                        throw new ApiResultException(ApiCode.INVALID_SESSION, "无效的会话");
                    }
                }
            }
        } catch (ApiResultException exception) {
            if (isCompat()) {
                return;
            }
            throw exception;
        }
    }

    /**
     * 票据验证
     *
     * @return 是否验证成功
     */
    private boolean ticketVerify() {
        //从header中取出referer对比关键字进行快速过滤
        var ticketKey = config.getTicketKey();
        var request = request();
        var referer = request.getHeader("Referer");
        var contains = StrUtil.containsAny(referer,
                "?" + ticketKey + "=",
                "&" + ticketKey + "=");
        if (!contains) {
            return false;
        }
        //解码密钥
        var ticket = TicketUtil.decode(referer, ticketKey);
        //获取会话
        var session = getSession();
        var clientKey = session.getClientKey();
        //检测是否需要切换会话
        if (ObjUtil.notEqual(ticket, clientKey)) {
            var attrs = storage.getSession(ticket);
            if (attrs != null) {
                session.putAll(attrs);
                session.setClientKey(ticket);
            } else {
                throw new ApiResultException(ApiCode.INVALID_SESSION, "无效的会话");
            }
        }
        return true;
    }

    /**
     * 获取超时时间
     *
     * @return 超时时间
     */
    protected final Duration getTimeout() {
        return config.getTimeout();
    }

    /**
     * 保存会话信息
     *
     * @param session 会话信息
     */
    protected final void saveSession(UserSession session) {
        // The session is written only when isLogin is true and neither the isLoggedIn nor the
        // isLoggedOut flag is set. The client-key cookie is re-sent with age -1 only when a client
        // key exists.
        var state = session.isLogin()
                && !session.isLoggedIn()
                && !session.isLoggedOut();
        if (state) {
            storage.saveSession(session.getSessionId(), session, getTimeout());
            var clientKey = session.getClientKey();
            if (StrUtil.isNotBlank(clientKey)) {
                cookie(config.getClientKey(), clientKey, -1, config.getDomain());
            }
        }
    }

    /**
     * 处理登录
     *
     * @param session 会话信息
     */
    protected final void doLogin(UserSession session) {
        //删除旧的会话信息
        var clientKey = getClientKeyByCookie();
        if (StrUtil.isNotBlank(clientKey)) {
            storage.deleteSession(clientKey);
        }
        if (StrUtil.isBlank(session.getTokenKey())) {
            session.setClientKey(UuidUtil.uuid4());
        }
        //保存会话
        saveSession(session);
    }

    /**
     * 处理登出
     *
     * @param session 会话信息
     */
    protected final void doLogout(UserSession session) {
        // A logout on a session that is not logged in does nothing. Otherwise the stored entry
        // under the session id and the client-key cookie are both removed.
        if (session.isLogin()) {
            //删除Cookie与本地存储
            storage.deleteSession(session.getSessionId());
            removeCookie(config.getClientKey(), config.getDomain());
        }
    }
}
