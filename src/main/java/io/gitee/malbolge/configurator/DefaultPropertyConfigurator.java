/*
 * Loads every malbolge.def resource on the classpath, across all jars, as YAML and registers each
 * document it yields as a default property source. before() names the base configurator type.
 */
package io.gitee.malbolge.configurator;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.List;
import java.util.Set;

import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * 默认的配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class DefaultPropertyConfigurator implements MalbolgeConfigurator {

    @Override
    public void configure(MalbolgeConfigurator.Context ctx) throws Throwable {
        ResourcePatternResolver resolver = SpringApi.resolver();
        // The classpath*: prefix gathers matches from every classpath root, not just the first
        // one.
        Resource[] resources = resolver.getResources("classpath*:malbolge.def");
        YamlPropertySourceLoader yaml = new YamlPropertySourceLoader();
        for (Resource source : resources) {
            // One YAML file can contain several documents, and each one becomes a separate
            // property source.
            List<PropertySource<?>> ps = yaml.load(source.getDescription(), source);
            for (PropertySource<?> p : ps) {
                ctx.defaultSource(p);
            }
        }
    }

    @Override
    public Set<Class<? extends MalbolgeConfigurator>> before() {
        return Set.of(MalbolgeConfigurator.class);
    }

}
