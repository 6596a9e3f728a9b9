/*
 * Copies every attribute of the union section verbatim as a property key. It does nothing when the
 * section is absent, and before() names ProjectPropertyConfigurator.
 */
package io.gitee.malbolge.configurator;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.Set;

/**
 * 集中配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class UnionConfigurator implements MalbolgeConfigurator {

    /**
     * 集中配置
     * <p>
     *
     * @param ctx 构造参数
     */
    @Override
    public void configure(Context ctx) throws Throwable {
        XmlResolver.Attr attr = ctx.attr("/config/union", false);
        // A null result means no union element was found, and then nothing is written.
        if (attr != null) {
            attr.forEach(ctx::property);
        }
    }

    /**
     * ProjectPropertyConfigurator 执行前处理
     * <p>
     *
     * @return Class[]
     */
    @Override
    public Set<Class<? extends MalbolgeConfigurator>> before() {
        return Set.of(ProjectPropertyConfigurator.class);
    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
