/*
 * Copies the powerJob section into powerjob.worker properties and sets the worker app-name to the
 * project name. before() names ProjectPropertyConfigurator.
 */
package io.gitee.malbolge.configurator;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.Set;

/**
 * power-job worker的配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class PowerJobConfigurator implements MalbolgeConfigurator {

    @Override
    public void configure(Context ctx) throws Throwable {
        XmlResolver.Attr attr = ctx.attr("/config/powerJob", false);
        if (attr != null) {
            attr.forEach((k, v) -> ctx.property("powerjob.worker." + k, v));
            // app-name is written after the copied attributes, so it follows any app-name
            // attribute in the section.
            ctx.property("powerjob.worker.app-name", ctx.projectName());
        }
    }

    @Override
    public Set<Class<? extends MalbolgeConfigurator>> before() {
        return Set.of(ProjectPropertyConfigurator.class);
    }
}
