/*
 * Serializes Redis keys as strings: a key starting with "/" loses only that mark, and any other
 * key is passed through RedisKey.key to get the namespace.
 */
package io.gitee.malbolge.redis;

import io.gitee.malbolge.api.RedisKey;

import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * key值序列化
 *
 */
class NamespaceKeySerializer extends StringRedisSerializer {

    public static final NamespaceKeySerializer INSTANCE = new NamespaceKeySerializer();

    @Override
    public byte[] serialize(String value) {
        // A null value skips both branches and goes to the parent serializer unchanged.
        if (value != null && value.startsWith("/")) {
            value = value.substring(1);
        } else if (value != null) {
            value = RedisKey.key(value);
        }
        return super.serialize(value);
    }

}
