/*
 * Gives every Spring cache a key prefix built by RedisKey.key. For example, cache "users" gets the
 * prefix RedisKey.key("cache:users:").
 */
package io.gitee.malbolge.redis;

import io.gitee.malbolge.annotation.AutoImport;
import io.gitee.malbolge.api.RedisKey;

import org.springframework.boot.autoconfigure.cache.RedisCacheManagerBuilderCustomizer;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;

/**
 * spring cache配置
 *
 */
@AutoImport
public class RedisCacheConfig implements RedisCacheManagerBuilderCustomizer {

    @Override
    public void customize(RedisCacheManager.RedisCacheManagerBuilder builder) {
        RedisCacheConfiguration config = builder.cacheDefaults()
                .computePrefixWith(cacheName -> RedisKey.key("cache:" + cacheName + ":"));
        // computePrefixWith returns a new configuration, so it must be stored back as the defaults
        // or the prefix is lost.
        builder.cacheDefaults(config);
    }

}
