/*
 * Wraps Spring's StringRedisTemplate and an optional Redisson client behind static methods whose
 * keys, values and hash entries are all strings. The nested class $ receives both clients through
 * its constructor and stores them in static fields. Until that constructor has run, every
 * operation fails its not-null assertion, and isAvailable lets callers test for the template
 * first. Plain value calls go through valueOpt and client. The nested list and hash interfaces
 * route through their own opsForList and opsForHash accessors on the same template. Redisson is
 * used only by redisson and nodes.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.BooleanUtil;

import io.gitee.malbolge.annotation.AutoImport;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.redisson.api.RedissonClient;
import org.redisson.api.redisnode.BaseRedisNodes;
import org.redisson.api.redisnode.RedisNodes;
import org.redisson.config.Config;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.KeyScanOptions;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.lang.NonNull;

/**
 * redis客户端
 */
public interface RedisUtil {

    @AutoImport
    @ConditionalOnClass(StringRedisTemplate.class)
    class $ {

        /**
         * Null when no StringRedisTemplate bean is available, because getIfAvailable returns null
         * then; isAvailable reports exactly this field.
         */
        private static StringRedisTemplate template;

        /**
         * Can stay null on its own even when the template is set, so redisson and nodes can fail
         * while isAvailable is true.
         */
        private static RedissonClient redisson;

        /**
         * Each assertion throws IllegalArgumentException if a client was already stored, so a
         * second construction fails; it only sees a non-null earlier value, so a prior run that
         * found no bean does not block it.
         */
        $(ObjectProvider<StringRedisTemplate> redisProvider, ObjectProvider<RedissonClient> redissonProvider) {
            Assert.isNull(template, "RedisUtil不可重复初始化");
            template = redisProvider.getIfAvailable();
            Assert.isNull(redisson, "RedisUtil不可重复初始化");
            redisson = redissonProvider.getIfAvailable();
        }

    }

    /**
     * Every template-backed method passes through here, so a missing template surfaces as an
     * IllegalArgumentException rather than a NullPointerException.
     */
    private static StringRedisTemplate client() {
        StringRedisTemplate redis = $.template;
        Assert.notNull(redis, "未找到可用的redis");
        return redis;
    }

    static RedissonClient redisson() {
        RedissonClient redisson = $.redisson;
        Assert.notNull(redisson, "未找到可用的redis");
        return redisson;
    }

    /**
     * Maps the Redisson config mode to the matching node view, testing single, cluster and
     * sentinel in that order; any other mode falls through to MASTER_SLAVE.
     */
    static BaseRedisNodes nodes() {
        RedissonClient client = redisson();
        Config config = client.getConfig();
        RedisNodes<?> type;
        if (config.isSingleConfig()) {
            type = RedisNodes.SINGLE;
        } else if (config.isClusterConfig()) {
            type = RedisNodes.CLUSTER;
        } else if (config.isSentinelConfig()) {
            type = RedisNodes.SENTINEL_MASTER_SLAVE;
        } else {
            type = RedisNodes.MASTER_SLAVE;
        }
        return client.getRedisNodes(type);
    }

    private static ValueOperations<String, String> valueOpt() {
        return client().opsForValue();
    }

    static boolean isAvailable() {
        return $.template != null;
    }

    static String get(String key) {
        return valueOpt().get(key);
    }

    static void set(String key, String value) {
        valueOpt().set(key, value);
    }

    /**
     * A null timeout means the key is written without expiry, through the two-argument set.
     */
    static void set(String key, String value, Duration timeout) {
        if (timeout == null) {
            set(key, value);
        } else {
            valueOpt().set(key, value, timeout);
        }
    }

    static void expire(String key, Duration timeout) {
        client().expire(key, timeout);
    }

    static void delete(String key) {
        client().delete(key);
    }

    static String getAndDelete(String key) {
        return valueOpt().getAndDelete(key);
    }

    /**
     * With a null timeout this is a plain read, leaving any existing expiry untouched.
     */
    static String getAndExpire(String key, Duration timeout) {
        if (timeout == null) {
            return get(key);
        }
        return valueOpt().getAndExpire(key, timeout);
    }

    static Set<String> keys(String pattern) {
        return client().keys(pattern);
    }

    static void delete(Collection<String> keys) {
        client().delete(keys);
    }

    /**
     * The template can return a null Boolean, for instance inside a pipeline; BooleanUtil.isTrue
     * turns that into false.
     */
    static boolean hasKeys(String key) {
        return BooleanUtil.isTrue(client().hasKey(key));
    }

    /**
     * Follows Redis TTL: -1 means the key exists without expiry and -2 means it is missing; lock
     * relies on the -1 case.
     */
    static long getExpire(String key) {
        return client().getExpire(key);
    }

    /**
     * Redis treats a missing key as 0, so the first call on a new key returns 1.
     */
    static Long increment(String key) {
        return valueOpt().increment(key);
    }

    static Long increment(String key, long delta) {
        return valueOpt().increment(key, delta);
    }

    static Long decrement(String key) {
        return valueOpt().decrement(key);
    }

    static Long decrement(String key, long delta) {
        return valueOpt().decrement(key, delta);
    }

    interface list {

        private static ListOperations<String, String> listOpt() {
            return client().opsForList();
        }

        static void leftPush(String key, String value) {
            listOpt().leftPush(key, value);
        }

        /**
         * Values are pushed to the head one after another, so pushing a then b onto an empty list
         * gives [b, a] from range(key, 0, -1).
         */
        static void leftPush(String key, String... values) {
            listOpt().leftPushAll(key, values);
        }

        static void leftPush(String key, Collection<String> values) {
            listOpt().leftPushAll(key, values);
        }

        static String leftPop(String key) {
            return listOpt().leftPop(key);
        }

        static List<String> leftPop(String key, long count) {
            return listOpt().leftPop(key, count);
        }

        static void rightPush(String key, String value) {
            listOpt().rightPush(key, value);
        }

        static void rightPush(String key, String... values) {
            listOpt().rightPushAll(key, values);
        }

        static void rightPush(String key, Collection<String> values) {
            listOpt().rightPushAll(key, values);
        }

        static String rightPop(String key) {
            return listOpt().rightPop(key);
        }

        static List<String> rightPop(String key, long count) {
            return listOpt().rightPop(key, count);
        }

        /**
         * Writes only when the key already holds a list; otherwise nothing is created.
         */
        static void leftPushIfPresent(String key, String value) {
            listOpt().leftPushIfPresent(key, value);
        }

        static void rightPushIfPresent(String key, String value) {
            listOpt().rightPushIfPresent(key, value);
        }

        /**
         * Negative indexes count from the tail, so -1 is the last element.
         */
        static String index(String key, long index) {
            return listOpt().index(key, index);
        }

        /**
         * Both bounds are inclusive; start 0 and end -1 return the whole list.
         */
        static List<String> range(String key, long start, long end) {
            return listOpt().range(key, start, end);
        }

        /**
         * Keeps only the inclusive range start..end and removes everything else.
         */
        static void trim(String key, long start, long end) {
            listOpt().trim(key, start, end);
        }

        static void set(String key, long index, String value) {
            listOpt().set(key, index, value);
        }

    }

    interface hash {

        private static HashOperations<String, String, String> hashOpt() {
            return client().opsForHash();
        }

        static String get(String key, String hashKey) {
            return hashOpt().get(key, hashKey);
        }

        static void put(String key, String hashKey, String value) {
            hashOpt().put(key, hashKey, value);
        }

        static void putAll(String key, Map<String, String> map) {
            hashOpt().putAll(key, map);
        }

        /**
         * The cast hands the String array over as the varargs array itself, so each hash key is
         * deleted as its own field.
         */
        static void delete(String key, String... hashKeys) {
            hashOpt().delete(key, (Object[]) hashKeys);
        }

        static boolean hasKey(String key, String hashKey) {
            return BooleanUtil.isTrue(hashOpt().hasKey(key, hashKey));
        }

        static Set<String> keys(String key) {
            return hashOpt().keys(key);
        }

    }

    /**
     * setnx 超过etime时间未释放锁则删除
     *
     * @param key   lock key
     * @param etime 超时时间
     * @return 第一次获得锁时为true后续都是false
     */
    @Deprecated
    static boolean lock(String key, Duration etime) {
        Assert.notNull(etime, "redis锁过期时间不能为null");
        // SET NX with expiry: only the call that creates the key gets true, and the stored value
        // is the current time as text.
        if (BooleanUtil.isTrue(valueOpt().setIfAbsent(key, DateUtil.now(), etime))) {
            return true;
        }
        // If the key exists without expiry, for example written earlier by plain set, it gets
        // etime now so it cannot block forever; later calls return true only after it expires.
        long expire = getExpire(key);
        if (expire == -1) {
            expire(key, etime);
        }
        return false;
    }

    static Cursor<String> scan(ScanOptions options) {
        StringRedisTemplate client = client();
        RedisSerializer<String> serializer = (RedisSerializer<String>) client.getKeySerializer();
        String pattern = options.getPattern();
        ScanOptions.ScanOptionsBuilder scanOptions = ScanOptions.scanOptions();
        byte[] serialize = serializer.serialize(pattern);
        // When serialization yields null no match filter is set, so every key is scanned.
        if (serialize != null) {
            scanOptions.match(serialize);
        }
        Long count = options.getCount();
        if (count != null) {
            scanOptions.count(count);
        }
        // The key type filter is copied only from KeyScanOptions; other options carry no type.
        if (options instanceof KeyScanOptions keyOpt) {
            String type = keyOpt.getType();
            if (type != null) {
                scanOptions.type(type);
            }
        }
        // The returned Cursor is Closeable and holds a connection, so callers should close it.
        return client.scan(scanOptions.build());
    }

    static List<Object> pipeline(Consumer<RedisOperations<String, String>> consumer) {
        // Commands the consumer issues are queued, and their replies come back in issue order as
        // the returned list; inside the consumer each call returns null.
        return client().executePipelined(new SessionCallback<>() {
            @Override
            public <K, V> Object execute(@NonNull RedisOperations<K, V> op) throws DataAccessException {
                consumer.accept((RedisOperations<String, String>) op);
                // executePipelined rejects a non-null return value from the callback, so null is
                // required here.
                return null;
            }
        });
    }

}
