/*
 * Runs on every initialized bean. Each RedisTemplate gets NamespaceKeySerializer as its key
 * serializer, so plain keys written through it gain the namespace, while other beans are returned
 * untouched.
 */
package io.gitee.malbolge.redis;

import io.gitee.malbolge.annotation.AutoImport;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.lang.NonNull;

/**
 * redis配置
 *
 */
@ConditionalOnClass(RedisTemplate.class)
@AutoImport
public class RedisConfig implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, @NonNull String beanName) throws BeansException {
        // 增加前缀
        try {
            // Only the key serializer changes; hash keys and values keep their own serializers.
            // Any Throwable here is caught and ignored, so the bean is still returned.
            if (bean instanceof RedisTemplate<?, ?> template) {
                template.setKeySerializer(NamespaceKeySerializer.INSTANCE);
            }
        } catch (Throwable ignore) {

        }
        return bean;
    }

}
