/*
 * Stores user sessions as string entries in Redis through RedisUtil, each under "/session:" plus
 * the session name. The leading "/" is the mark that NamespaceKeySerializer and NamespaceMapper
 * treat as "use the key without the namespace". The stats method scans matching keys and batches
 * TTL and value reads in one pipeline. It counts total, active and per-org sessions, and uses the
 * configured session timeout as its activity threshold.
 */
package io.gitee.malbolge.redis;

import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoImport;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.session.SessionConfig;
import io.gitee.malbolge.session.SessionStorage;
import io.gitee.malbolge.util.JsonUtil;
import io.gitee.malbolge.util.RedisUtil;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;

/**
 * redis会话存储
 *
 */
@ConditionalOnMissingBean(SessionStorage.class)
@AutoImport
public class RedisSessionStorage extends SessionStorage {

    /**
     * 键前缀
     */
    private static final String PREFIX = "/session:";

    /**
     * Read only by stats, for the session timeout.
     */
    @Resource
    private SessionConfig config;

    @Override
    public Set<String> keys(String prefix, boolean part) {
        // Returned keys carry no "/". With prefix "abc", the key "session:abc123" becomes "123"
        // when part is true and "abc123" when it is false.
        Set<String> keys = RedisUtil.keys(PREFIX + prefix + "*");
        // A null scan result becomes an empty set rather than a null.
        if (ObjUtil.isNull(keys)) {
            return Set.of();
        }
        String remove = part ? ("session:" + prefix) : "session:";
        return keys.stream().map(key -> StrUtil.removePrefix(key, remove)).collect(Collectors.toSet());
    }

    @Override
    public String get(String name) {
        return RedisUtil.get(PREFIX + name);
    }

    @Override
    public void set(String name, String value, Duration timeout) {
        RedisUtil.set(PREFIX + name, value, timeout);
    }

    @Override
    public void expire(String name, Duration timeout) {
        RedisUtil.expire(PREFIX + name, timeout);
    }

    @Override
    public void delete(String name) {
        RedisUtil.delete(PREFIX + name);
    }

    @Override
    public void delete(Collection<String> names) {
        RedisUtil.delete(names.stream().map(name -> PREFIX + name).toList());
    }

    @Override
    public String getAndDelete(String name) {
        return RedisUtil.getAndDelete(PREFIX + name);
    }

    @Override
    public long getExpire(String name) {
        return RedisUtil.getExpire(PREFIX + name);
    }

    @Override
    public Map<String, Map<String, Integer>> stats(boolean active, boolean detail) {
        // Adds one to a map entry, starting from 0 when the entry is missing.
        BiFunction<String, Integer, Integer> counter = (key, value) -> (value == null ? 0 : value) + 1;
        // With a 2-hour session timeout this is 5400 seconds; a session counts as active only if
        // its remaining TTL is at least that.
        long timeout = config.getTimeout().minusMinutes(30L).toSeconds();
        Map<String, Integer> totalMap = new HashMap<>();
        Map<String, Integer> activeMap = new HashMap<>();
        String pattern = PREFIX + super.getSessionKey("*");
        Set<String> keys = RedisUtil.keys(pattern);
        // With neither flag set, only the number of matching keys is needed, so no pipeline is
        // run.
        if (!active && !detail) {
            totalMap.put("count", keys.size());
        } else {
            List<Object> list = RedisUtil.pipeline(operate ->
                    keys.forEach(value -> {
                        // The scanned keys lack the "/" mark, so it is added back and each key is
                        // used exactly as it is stored.
                        String key = "/" + value;
                        if (active) {
                            operate.getExpire(key);
                        }
                        if (detail) {
                            operate.opsForValue().get(key);
                        }
                    }));
            // With both flags set, each key issues two commands, so the results interleave TTL and
            // value. For example, 3 keys give 6 results: total is 3, the TTL sits at 2i and the
            // value at 2i+1.
            int total = list.size();
            boolean all = active && detail;
            if (all) {
                total /= 2;
            }
            totalMap.put("count", total);
            for (int i = 0; i < total; i++) {
                // A result that is not a Long, or a TTL below the threshold, leaves the session
                // inactive.
                boolean isActive = active && list.get(all ? (i * 2) : i) instanceof Long expire && expire >= timeout;
                if (isActive) {
                    activeMap.compute("count", counter);
                }
                // A key whose value came back null is still in the count but gets no org entry.
                if (detail && list.get(all ? (i * 2 + 1) : i) instanceof String json) {
                    UserSession session = JsonUtil.read(json, UserSession.class);
                    totalMap.compute("org:" + session.getOrgCode(), counter);
                    if (isActive) {
                        activeMap.compute("org:" + session.getOrgCode(), counter);
                    }
                }
            }
        }
        // "total" is always present; "active" is added only when it was requested.
        Map<String, Map<String, Integer>> result = new HashMap<>();
        result.put("total", totalMap);
        if (active) {
            result.put("active", activeMap);
        }
        return result;
    }

}
