package io.gitee.malbolge.session;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.util.JsonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * session存储器
 */
public abstract class SessionStorage {

    /**
     * 快照临时变量
     */
    private static final ThreadLocal<String> SNAPSHOT = new ThreadLocal<>();

    /**
     * 票据key前缀
     */
    final static String TICKET_KEY = "ticket:";

    /**
     * 临时保留的键
     */
    private static final String TEMP_KEY = "_t";

    /**
     * 初始化会话
     */
    protected void init() {
        SNAPSHOT.remove();
    }

    /**
     * 清理快照
     */
    protected void clear() {
        SNAPSHOT.remove();
    }

    /**
     * 获取会话键
     *
     * @param sessionId 会话ID
     * @return 会话键
     */
    protected String getSessionKey(String sessionId) {
        return "client:" + sessionId;
    }

    /**
     * 获取会话扩展信息前缀
     *
     * @param sessionId 会话ID
     * @return 会话扩展信息前缀
     */
    protected String getExtraPrefix(String sessionId) {
        return "extra:" + sessionId + ":";
    }

    /**
     * 获取默认超时时间
     *
     * @return 全局默认超时时间
     */
    public Duration defaultTimeout() {
        return Duration.ofHours(8);
    }

    /**
     * 检索符合前缀的ID
     *
     * @param prefix 会话前缀
     * @return 键集合
     */
    public Set<String> searchSession(String prefix) {
        var sessionKey = getSessionKey(prefix);
        var keys = keys(sessionKey, true);
        return keys.stream()
                .map(key -> prefix + key)
                .collect(Collectors.toSet());
    }

    /**
     * 获取会话
     *
     * @param sessionId 会话ID
     * @return 会话信息
     */
    public UserSession getSession(String sessionId) {
        var sessionKey = getSessionKey(sessionId);
        var text = get(sessionKey);
        if (StrUtil.isBlank(text)) {
            return null;
        }
        SNAPSHOT.set(text);
        var session = JsonUtil.read(text, UserSession.class);
        session.put(TEMP_KEY, 0);
        return session;
    }

    /**
     * 保存会话
     *
     * @param sessionId 会话ID
     * @param session   会话信息
     * @param timeout   超时时间
     */
    public void saveSession(String sessionId, UserSession session, Duration timeout) {
        var expire = !StrUtil.startWith(sessionId, TICKET_KEY);
        var sessionKey = getSessionKey(sessionId);
        if (timeout == null) {
            timeout = defaultTimeout();
        }
        var fix = session.remove(TEMP_KEY);
        var old = SNAPSHOT.get();
        var snapshot = JsonUtil.toString(session);
        SNAPSHOT.set(snapshot);
        //批量更新扩展信息过期时间
        if (expire) {
            var extraPrefix = getExtraPrefix(sessionId);
            var extraKeys = keys(extraPrefix, false);
            for (var extraKey : extraKeys) {
                expire(extraKey, timeout);
            }
        }
        if (ObjUtil.equals(snapshot, old)) {
            //重置超时时间
            if (expire) {
                expire(sessionKey, timeout);
            }
            return;
        }
        //获取满足需求的超时时间
        if (!expire && fix != null) {
            timeout = getSessionTimeout(sessionId);
        }
        if (timeout != null) {
            set(sessionKey, snapshot, timeout);
        }
    }

    /**
     * 删除会话
     *
     * @param sessionId 会话ID
     */
    public void deleteSession(String sessionId) {
        var keys = new ArrayList<String>();
        //会话信息
        var sessionKey = getSessionKey(sessionId);
        keys.add(sessionKey);
        //扩展信息
        var extraPrefix = getExtraPrefix(sessionId);
        var extraKeys = keys(extraPrefix, false);
        if (CollUtil.isNotEmpty(extraKeys)) {
            keys.addAll(extraKeys);
        }
        //批量删除
        delete(keys);
        SNAPSHOT.remove();
    }

    /**
     * 获取session超时时间
     *
     * @param sessionId sessionId
     * @return 超时时间
     */
    protected Duration getSessionTimeout(String sessionId) {
        var sessionKey = getSessionKey(sessionId);
        var timeout = getExpire(sessionKey);
        return timeout > 0 ? Duration.ofSeconds(timeout) : null;
    }

    /**
     * 读取匹配的key
     *
     * @param pattern    模式
     * @param withPrefix 是否包含前缀
     * @return key集合
     */
    public abstract Set<String> keys(String pattern, boolean withPrefix);

    /**
     * 读取缓存
     *
     * @param key key
     * @return 缓存值
     */
    public abstract String get(String key);

    /**
     * 加入缓存
     *
     * @param key     key
     * @param value   缓存值
     * @param timeout 超时时间
     */
    public abstract void set(String key, String value, Duration timeout);

    /**
     * 重置超时时间
     *
     * @param key     key
     * @param timeout 超时时间
     */
    public abstract void expire(String key, Duration timeout);

    /**
     * 删除key
     *
     * @param key key
     */
    public abstract void delete(String key);

    /**
     * 批量删除key
     *
     * @param keys keys
     */
    public abstract void delete(Collection<String> keys);

    /**
     * 获取并删除key
     *
     * @param key key
     * @return 缓存值
     */
    public abstract String getAndDelete(String key);

    /**
     * 获取过期时间
     *
     * @param key key
     * @return 过期时间
     */
    public abstract long getExpire(String key);

    /**
     * 获取key的总数与数值
     *
     * @param withPath   是否包含路径
     * @param withSystem 是否包含系统键
     * @return key的总数与数值
     */
    public abstract Map<String, Map<String, Integer>> stats(boolean withPath, boolean withSystem);

}
