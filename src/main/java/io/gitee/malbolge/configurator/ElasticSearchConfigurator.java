/*
 * Maps each child of the elasticSearch section to a client config named by its tag. It enforces
 * unique names and exactly one default: the entry marked default=true, or the only entry.
 */
package io.gitee.malbolge.configurator;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.BooleanUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * es配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class ElasticSearchConfigurator implements MalbolgeConfigurator {

    /**
     * es的配置
     * <p>
     *
     * @param ctx 构造参数
     */
    @Override
    public void configure(Context ctx) {
        List<XmlResolver.Attr> services = ctx.attrs("/config/elasticSearch/*");
        if (services.isEmpty()) {
            return;
        }

        Set<String> service = new HashSet<>();
        String defaultService = null;
        for (XmlResolver.Attr item : services) {
            String name = item.tagName();
            // add returns false for a tag already seen, so a duplicate client name fails with its
            // location.
            Assert.isTrue(service.add(name), "重复的esc服务：{}", item.location());
            // Removing default keeps the raw flag out of the copied attributes. The chosen default
            // alone gets default=true after the loop.
            String defaulted = item.remove("default");
            if (BooleanUtil.toBoolean(defaulted) || services.size() == 1) {
                Assert.isNull(defaultService, "配置了多个默认esc服务");
                defaultService = name;
            }
            item.forEach((k, v) -> ctx.property("esc.clients.[" + name + "]." + k, v));
        }
        // Fails when several clients exist and none is marked default.
        Assert.notNull(defaultService, "未配置默认esc服务");
        ctx.property("esc.clients.[" + defaultService + "].default", true);
    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
