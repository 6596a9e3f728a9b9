/*
 * Copies every attribute of the current project's element under /config/project verbatim, each
 * attribute name being used directly as a property key.
 */
package io.gitee.malbolge.configurator;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

@AutoSpi(MalbolgeConfigurator.class)
public class ProjectPropertyConfigurator implements MalbolgeConfigurator {
    @Override
    public void configure(Context ctx) {
        String projectName = ctx.projectName();
        XmlResolver.Attr project = ctx.attr("/config/project/" + projectName);
        project.forEach(ctx::property);
    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
