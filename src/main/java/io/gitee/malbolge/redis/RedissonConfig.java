/*
 * Sets NamespaceMapper on the Redisson configuration, so Redisson object names get the namespace
 * unless they start with "/". Single, cluster and sentinel setups are handled; any other server
 * mode throws a RuntimeException during customization.
 */
package io.gitee.malbolge.redis;

import io.gitee.malbolge.annotation.AutoImport;

import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.spring.starter.RedissonAutoConfigurationCustomizer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;

/**
 * redisson配置
 *  1. 自动添加namespace
 *
 */
@ConditionalOnBean(RedissonClient.class)
@AutoImport
public class RedissonConfig implements RedissonAutoConfigurationCustomizer {

    @Override
    public void customize(Config configuration) {
        if (configuration.isSingleConfig()) {
            configuration.useSingleServer().setNameMapper(NamespaceMapper.INSTANCE);
        } else if (configuration.isClusterConfig()) {
            configuration.useClusterServers().setNameMapper(NamespaceMapper.INSTANCE);
        } else if (configuration.isSentinelConfig()) {
            configuration.useSentinelServers().setNameMapper(NamespaceMapper.INSTANCE);
        } else {
            // Any other server mode, such as master-slave, ends here and no mapper is set.
            throw new RuntimeException("不支持的redisson模式");
        }
    }

}
