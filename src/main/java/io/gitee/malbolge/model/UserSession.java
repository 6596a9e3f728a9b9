/*
 * Holds one user's session as an insertion-ordered map. User, organisation, role and ss*
 * attributes are map entries written and read through setAttr and getAttr, under constant keys
 * equal to the constant names. The trace, request, client, token and call keys, the login flags,
 * the two handlers and the extra store are plain fields outside the map. login() and logout() need
 * their handler set first, run it on this session, and only then set their flag. isLogin() and
 * getSessionId() derive identity from clientKey, or else from tokenKey, userAccount and orgCode.
 */
package io.gitee.malbolge.model;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapWrapper;
import cn.hutool.core.util.StrUtil;

import java.io.Serial;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

/** 用户会话 */
public class UserSession extends MapWrapper<String, Object> {

    @Serial
    private static final long serialVersionUID = 1L;

    private static final String userId = "userId";

    private static final String userAccount = "userAccount";

    private static final String userName = "userName";

    private static final String staffCode = "staffCode";

    private static final String orgId = "orgId";

    private static final String orgLevel = "orgLevel";

    private static final String orgCode = "orgCode";

    private static final String orgName = "orgName";

    private static final String remoteAddr = "remoteAddr";

    private static final String superUser = "superUser";

    private static final String extendRoleIds = "extendRoleIds";

    private static final String extendRoleLabels = "extendRoleLabels";

    private static final String ssPcsId = "ssPcsId";

    private static final String ssPcsCode = "ssPcsCode";

    private static final String ssPcsName = "ssPcsName";

    private static final String ssFxjId = "ssFxjId";

    private static final String ssFxjCode = "ssFxjCode";

    private static final String ssFxjName = "ssFxjName";

    private static final String ssDsjId = "ssDsjId";

    private static final String ssDsjCode = "ssDsjCode";

    private static final String ssDsjName = "ssDsjName";

    public UserSession() {
        super(new LinkedHashMap<>());
    }

    /**
     * Public and untyped, so it can overwrite any key, including those the typed setters use, with
     * a value of any type.
     */
    public void setAttr(String name, Object value) {
        put(name, value);
    }

    /**
     * Unchecked cast: an absent key gives null, and a stored value of another type raises
     * ClassCastException only where the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttr(String name) {
        return (T) get(name);
    }

    public void setUserId(String value) {
        setAttr(userId, value);
    }

    public String getUserId() {
        return getAttr(userId);
    }

    public void setUserAccount(String value) {
        setAttr(userAccount, value);
    }

    public String getUserAccount() {
        return getAttr(userAccount);
    }

    public void setUserName(String value) {
        setAttr(userName, value);
    }

    public String getUserName() {
        return getAttr(userName);
    }

    public void setStaffCode(String value) {
        setAttr(staffCode, value);
    }

    public String getStaffCode() {
        return getAttr(staffCode);
    }

    public void setOrgId(String value) {
        setAttr(orgId, value);
    }

    public String getOrgId() {
        return getAttr(orgId);
    }

    public void setOrgCode(String value) {
        setAttr(orgCode, value);
    }

    public void setOrgLevel(String value) {
        setAttr(orgLevel, value);
    }

    public String getOrgLevel() {
        return getAttr(orgLevel);
    }

    public String getOrgCode() {
        return getAttr(orgCode);
    }

    public void setOrgName(String value) {
        setAttr(orgName, value);
    }

    public String getOrgName() {
        return getAttr(orgName);
    }

    public void setRemoteAddr(String value) {
        setAttr(remoteAddr, value);
    }

    public String getRemoteAddr() {
        return getAttr(remoteAddr);
    }

    public void setSuperUser(boolean value) {
        setAttr(superUser, value);
    }

    /**
     * True only for a stored Boolean true; an absent key, null or a non-Boolean value such as the
     * string "true" gives false.
     */
    public boolean isSuperUser() {
        return getAttr(superUser) instanceof Boolean result && result;
    }

    public void setExtendRoleIds(List<String> value) {
        setAttr(extendRoleIds, value);
    }

    public List<String> getExtendRoleIds() {
        return getAttr(extendRoleIds);
    }

    public void setExtendRoleLabels(List<String> value) {
        setAttr(extendRoleLabels, value);
    }

    public List<String> getExtendRoleLabels() {
        return getAttr(extendRoleLabels);
    }

    public void setSsPcsId(String value) {
        setAttr(ssPcsId, value);
    }

    public String getSsPcsId() {
        return getAttr(ssPcsId);
    }

    public void setSsPcsCode(String value) {
        setAttr(ssPcsCode, value);
    }

    public String getSsPcsCode() {
        return getAttr(ssPcsCode);
    }

    public void setSsPcsName(String value) {
        setAttr(ssPcsName, value);
    }

    public String getSsPcsName() {
        return getAttr(ssPcsName);
    }

    public void setSsFxjId(String value) {
        setAttr(ssFxjId, value);
    }

    public String getSsFxjId() {
        return getAttr(ssFxjId);
    }

    public void setSsFxjCode(String value) {
        setAttr(ssFxjCode, value);
    }

    public String getSsFxjCode() {
        return getAttr(ssFxjCode);
    }

    public void setSsFxjName(String value) {
        setAttr(ssFxjName, value);
    }

    public String getSsFxjName() {
        return getAttr(ssFxjName);
    }

    public void setSsDsjId(String value) {
        setAttr(ssDsjId, value);
    }

    public String getSsDsjId() {
        return getAttr(ssDsjId);
    }

    public void setSsDsjCode(String value) {
        setAttr(ssDsjCode, value);
    }

    public String getSsDsjCode() {
        return getAttr(ssDsjCode);
    }

    public void setSsDsjName(String value) {
        setAttr(ssDsjName, value);
    }

    public String getSsDsjName() {
        return getAttr(ssDsjName);
    }

    /**
     * The key fields are not map entries, so map reads, writes and key listings do not include
     * them.
     */
    @Getter
    @Setter
    private String traceKey;

    @Getter
    @Setter
    private String requestKey;

    @Getter
    @Setter
    private String clientKey;

    @Getter
    @Setter
    private String tokenKey;

    @Getter
    @Setter
    private String callKey;

    /**
     * loggedIn and loggedOut only record that login() or logout() completed on this object; they
     * are separate from isLogin(), which looks at the keys.
     */
    @Getter
    private boolean loggedIn;

    @Getter
    private boolean loggedOut;

    /** 登录操作, 会设置loggedIn */
    @Setter
    private Consumer<UserSession> loginHandler;

    /** 注销操作, 会设置loggedOut */
    @Setter
    private Consumer<UserSession> logoutHandler;

    @Setter
    private Extra extra;

    public void login() {
        // The handler is read once into a local so the checked reference is the one invoked; if it
        // throws, loggedIn stays false.
        Consumer<UserSession> loginHandler = this.loginHandler;
        Assert.notNull(loginHandler, "未设置loginHandler");
        loginHandler.accept(this);
        loggedIn = true;
    }

    public void logout() {
        // Same order as login(): a missing handler fails with the message, and loggedOut is set
        // only after the handler returns normally.
        Consumer<UserSession> logoutHandler = this.logoutHandler;
        Assert.notNull(logoutHandler, "未设置logoutHandler");
        logoutHandler.accept(this);
        loggedOut = true;
    }

    /** 扩展存储, 未设置时报错 */
    public Extra extra() {
        // Fails with the message when setExtra has not been called, rather than returning null.
        Extra extra = this.extra;
        Assert.notNull(extra, "未设置extra");
        return extra;
    }

    public boolean isLogin() {
        return StrUtil.isNotBlank(getSessionId());
    }

    /**
     * clientKey wins when not blank. Otherwise tokenKey "t", userAccount "u" and orgCode "o" give
     * "@:t:u:o", and an unset orgCode is appended as the text null. If either tokenKey or
     * userAccount is blank, the result is null and isLogin() is false.
     */
    public String getSessionId() {
        String clientKey = getClientKey();
        if (StrUtil.isNotBlank(clientKey)) {
            return clientKey;
        }
        String tokenKey = getTokenKey(), userAccount = getUserAccount();
        if (StrUtil.isAllNotBlank(tokenKey, userAccount)) {
            return sessionIdPrefix(tokenKey, userAccount) + getOrgCode();
        }
        return null;
    }

    /**
     * Every composed session id for the same token and account starts with this text; only the
     * trailing orgCode differs.
     */
    public static String sessionIdPrefix(String tokenKey, String userAccount) {
        return "@:" + tokenKey + ":" + userAccount + ":";
    }

    /** 额外存储 */
    public interface Extra {

        /**
         * Store reached through extra() and supplied via setExtra; a String argument to set binds
         * to set(String, String) as the more specific overload, other types to the generic one.
         */
        Set<String> names();

        /** 取回String值 */
        String get(String key);

        /** 取回非String值 */
        <T> T get(String key, Class<T> type);

        /** 设置String值 */
        void set(String key, String value);

        /** 设置非String值 */
        <T> void set(String key, T value);

        void delete(String key);

    }

}
