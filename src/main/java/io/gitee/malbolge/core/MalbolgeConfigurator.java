package io.gitee.malbolge.core;

import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.util.Dependent;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * 启动配置：把xml配置转为spring的属性，在容器刷新前按 Dependent 的顺序执行
 */
public interface MalbolgeConfigurator extends Dependent<MalbolgeConfigurator> {

    void configure(Context ctx) throws Throwable;

    default boolean supportReload() {
        return false;
    }

    interface Context {

        String projectName();

        /**
         * True on the first run, false on a reload.
         */
        boolean initialize();

        Environment props();

        /**
         * Throws when the path matches nothing.
         */
        XmlResolver.Attr attr(String path);

        /**
         * Null when the path matches nothing and it is not required.
         */
        XmlResolver.Attr attr(String path, boolean required);

        List<XmlResolver.Attr> attrs(String path);

        /**
         * Later writes of a key replace earlier ones, and are seen by the next configurator.
         */
        void property(String key, Object value);

        /**
         * Added below every other property source.
         */
        void defaultSource(PropertySource<?> source);

        /**
         * Registers a configuration class before auto-configuration runs.
         */
        void importSpring(Class<?> type);

        <T> T prop2bean(String prefix, Bindable<T> bindable);
    }
}
