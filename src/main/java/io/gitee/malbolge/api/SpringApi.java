/*
 * Gives static code access to the Spring application context, which is kept in one static field.
 * init stores the context, and every accessor except resolver reads it through context(), which
 * fails an assertion if init has not run yet. On top of that field the interface reads the
 * environment and the project name, publishes events, looks up beans and binds properties to
 * objects the way configuration properties are bound. It also loads ServiceLoader implementations,
 * either as autowired instances or as providers keyed by name.
 */
package io.gitee.malbolge.api;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ServiceLoaderUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationPropertiesBindHandlerAdvisor;
import org.springframework.boot.context.properties.bind.BindHandler;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Spring的静态入口，由配置执行器在容器刷新前放入上下文
 */
public interface SpringApi {

    /**
     * 项目名称的属性
     */
    String PROJECT_NAME = "spring.application.name";

    /**
     * Interface fields are implicitly static and final, so the reassignable context is kept in
     * this nested class instead.
     */
    class $ {

        /**
         * Fallback that resolver() returns before init, so classpath and file resources can be
         * found without a context.
         */
        private static final ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

        /**
         * Set by init, and a later init replaces it, so the last context passed in is the one
         * every accessor uses.
         */
        private static ConfigurableApplicationContext context;

    }

    /**
     * Called once per context, before it is refreshed.
     */
    static void init(ConfigurableApplicationContext context) {
        $.context = context;
    }

    private static ConfigurableApplicationContext context() {
        ConfigurableApplicationContext context = $.context;
        Assert.notNull(context, "SpringApi未初始化");
        return context;
    }

    static ConfigurableEnvironment props() {
        return context().getEnvironment();
    }

    /**
     * Works before any context exists.
     */
    static ResourcePatternResolver resolver() {
        // A ConfigurableApplicationContext is itself a ResourcePatternResolver, so once init has
        // run, resources resolve through the context's own loader.
        return $.context == null ? $.resolver : $.context;
    }

    static String projectName() {
        // getRequiredProperty throws IllegalStateException when spring.application.name is unset,
        // so RedisKey.key fails the same way.
        return props().getRequiredProperty(PROJECT_NAME);
    }

    static void publishEvent(Object event) {
        context().publishEvent(event);
    }

    static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    /**
     * Binds like @ConfigurationProperties, with every bind handler advisor of the container.
     */
    static <T> T prop2bean(String prefix, Bindable<T> bindable) {
        // Starts from the default handler so that, with no advisors registered, binding behaves
        // like a plain Binder call.
        BindHandler handler = BindHandler.DEFAULT;
        for (ConfigurationPropertiesBindHandlerAdvisor advisor
                : context().getBeanFactory().getBeanProvider(ConfigurationPropertiesBindHandlerAdvisor.class)) {
            // Each advisor wraps the handler built so far, so the last advisor the provider yields
            // ends up outermost.
            handler = advisor.apply(handler);
        }
        // bindOrCreate builds a new instance from the bindable when nothing is bound under the
        // prefix, instead of returning null.
        return Binder.get(props()).bindOrCreate(prefix, bindable, handler);
    }

    /**
     * Instances get their @Resource fields injected and their init callbacks run.
     */
    static <T> List<T> spiLoad(Class<T> type) {
        // autowireBean injects the fields, then initializeBean runs aware callbacks,
        // post-processors and init methods under the class name as bean name; the instances are
        // not registered in the container.
        AutowireCapableBeanFactory factory = context().getAutowireCapableBeanFactory();
        List<T> list = ServiceLoaderUtil.loadList(type);
        for (T item : list) {
            factory.autowireBean(item);
            factory.initializeBean(item, item.getClass().getName());
        }
        return list;
    }

    /**
     * Providers keyed by the name of their @AutoSpi for this type; unique rejects a repeated name.
     */
    static <T> Map<String, ServiceLoader.Provider<T>> spiNamed(Class<T> type, boolean unique) {
        Map<String, ServiceLoader.Provider<T>> map = new LinkedHashMap<>();
        // ServiceLoader.stream yields providers without instantiating them, so only the classes
        // are inspected here.
        ServiceLoader.load(type).stream().forEach(provider -> {
            // Takes the first @AutoSpi whose value is exactly this type and whose name is not
            // blank, otherwise the implementation's class name; an @AutoSpi naming another
            // interface or with a blank name falls back to the class name.
            String name = Arrays.stream(provider.type().getAnnotationsByType(AutoSpi.class))
                    .filter(spi -> spi.value() == type)
                    .map(AutoSpi::name)
                    .filter(StrUtil::isNotBlank)
                    .findFirst()
                    .orElse(provider.type().getName());
            // putIfAbsent keeps the first provider for a name. With unique false, later providers
            // of the same name are dropped without error; with unique true the assertion throws.
            Assert.isFalse(map.putIfAbsent(name, provider) != null && unique, "{} 的实现名称 {} 重复", type.getName(), name);
        });
        return map;
    }
}
