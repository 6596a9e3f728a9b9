/*
 * Enables Redis only when the redis section has attributes and redis.enabled is not false. It then
 * copies those attributes under spring.data.redis and imports Redisson auto-configuration plus
 * Spring caching.
 */
package io.gitee.malbolge.configurator;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.BooleanUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.Set;

import org.redisson.spring.starter.RedissonAutoConfigurationV2;
import org.springframework.cache.annotation.EnableCaching;

/**
 * redis的配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class RedisConfigurator implements MalbolgeConfigurator {

    /**
     * redis的配置
     * <p>
     *
     * @param ctx 构造参数
     */
    @Override
    public void configure(Context ctx) {
        XmlResolver.Attr attr = ctx.attr("/config/redis", false);
        String enabled = ctx.props().getProperty("redis.enabled", Boolean.TRUE.toString());
        // A missing redis.enabled counts as true, so an empty or absent section alone is enough to
        // leave Redis off.
        if (MapUtil.isNotEmpty(attr) && BooleanUtil.toBoolean(enabled)) {
            attr.forEach((k, v) -> ctx.property("spring.data.redis." + k, v));
            ctx.importSpring(RedissonAutoConfigurationV2.class);
            ctx.importSpring(Importer.class);
        }
    }

    /**
     * ProjectPropertyConfigurator 执行后处理
     * <p>
     *
     * @return Class[]
     */
    @Override
    public Set<Class<? extends MalbolgeConfigurator>> after() {
        // Lists ProjectPropertyConfigurator as the configurator to follow, so redis.enabled can
        // come from project properties.
        return Set.of(ProjectPropertyConfigurator.class);
    }

    /**
     * 导入类
     */
    @EnableCaching(proxyTargetClass = true)
    static class Importer {

    }

}
