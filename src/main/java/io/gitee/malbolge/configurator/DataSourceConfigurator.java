/*
 * Builds the mybatis-flex data source properties for the current project. Each project dataSource
 * entry names a source, and its settings start from a shared definition under /config/dataSources,
 * with the entry's own attributes laid on top. One source must be the default, and it is emitted
 * first. Comma-separated aliases are written as datasource.alias entries.
 */
package io.gitee.malbolge.configurator;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据源配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class DataSourceConfigurator implements MalbolgeConfigurator {

    /**
     * 配置数据源
     * <p>
     *
     * @param ctx 构造参数
     */
    @Override
    public void configure(Context ctx) {
        String projectName = ctx.projectName();
        List<XmlResolver.Attr> dataSources = ctx.attrs("/config/project/" + projectName + "/dataSource");
        if (dataSources.isEmpty()) {
            return;
        }
        Map<String, String> dataSourceAlias = new HashMap<>();
        Map<String, Map<String, String>> dataSourceMap = new HashMap<>();
        String defaultName = null;
        for (int i = 0, size = dataSources.size(); i < size; i++) {
            XmlResolver.Attr attr = dataSources.get(i);
            String name = attr.remove("name");
            String ref = attr.remove("ref");
            String defaulted = attr.remove("default");
            String alias = attr.remove("alias");
            // The name is required. An entry is the default if it says default=true or if it is
            // the only entry, and a second default fails.
            Assert.notBlank(name, "{} 的第 {} 个数据源未命名", projectName, i + 1);
            if (BooleanUtil.toBoolean(defaulted) || size == 1) {
                Assert.isNull(defaultName, "{} 配置了多个默认数据源", projectName);
                defaultName = name;
            }
            Assert.isFalse(dataSourceMap.containsKey(name), "{} 的数据源名称 {} 重复", projectName, name);
            // ref picks the shared definition; without it the entry's own name is used. Example:
            // name log with ref shared reads /config/dataSources/shared, and info.source is set to
            // shared.
            String source = ObjUtil.defaultIfBlank(ref, name);
            Map<String, String> prop = ctx.attr("/config/dataSources/" + source);
            // Project attributes are added after the shared ones, so they override any key the two
            // share. name, ref, default and alias were removed above, so they are not copied.
            prop.putAll(attr);
            prop.put("info.source", source);
            if (!prop.containsKey("type")) {
                prop.put("type", "hikari");
            }
            dataSourceMap.put(name, prop);
            List<String> aliases = StrUtil.split(alias, ',');
            if (CollUtil.isNotEmpty(aliases)) {
                for (String s : aliases) {
                    String old = dataSourceAlias.put(s, name);
                    // put returns the data source that already held this alias, so an alias used
                    // twice fails and names both owners.
                    Assert.isNull(old, "数据源 {} 和 {} 的 别名 {} 重复", old, name, s);
                }
            }
        }
        // Fails when several entries exist and none says default=true.
        Assert.notNull(defaultName, "{} 未指定默认数据源", projectName);
        String target = defaultName;
        // 默认数据源排在最前
        dataSourceMap.entrySet().stream()
                .sorted(Comparator.comparing(s -> !target.equals(s.getKey())))
                .forEach(e -> e.getValue().forEach(
                        (k, v) -> ctx.property(
                                "mybatis-flex.datasource.[" + e.getKey() + "]." + k, v
                        )));
        dataSourceAlias.forEach((k, v) -> {
            // This is checked only after the loop because all names are known by then. An alias
            // equal to any data source name fails.
            Assert.isFalse(dataSourceMap.containsKey(k), "数据源{}的别名{}和其他数据源重复", v, k);
            ctx.property("datasource.alias.[" + k + "]", v);

        });
    }
}
