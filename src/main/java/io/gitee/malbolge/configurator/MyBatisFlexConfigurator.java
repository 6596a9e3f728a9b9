/*
 * Post-processes the data source properties that DataSourceConfigurator wrote. It binds them back
 * into a name-to-settings map, passes each settings map to Helper.p6spy with a callback that
 * writes properties under the same data source key, and imports mapper scanning.
 */
package io.gitee.malbolge.configurator;

import com.mybatisflex.core.BaseMapper;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.Helper;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.LinkedHashMap;
import java.util.Set;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.core.ResolvableType;

@AutoSpi(MalbolgeConfigurator.class)
public class MyBatisFlexConfigurator implements MalbolgeConfigurator {

    /**
     * mybatis-flex的配置
     * <p>
     *
     * @param ctx 构造参数
     */
    @Override
    public void configure(Context ctx) {
        String prefix = "mybatis-flex.datasource";
        // Generic types are erased at runtime, so the nested map type is described with
        // ResolvableType for the binder.
        ResolvableType type = ResolvableType.forClassWithGenerics(LinkedHashMap.class,
                ResolvableType.forClass(String.class),
                ResolvableType.forClassWithGenerics(LinkedHashMap.class, String.class, String.class));
        Bindable<LinkedHashMap<String, LinkedHashMap<String, String>>> bindable = Bindable.of(type);
        LinkedHashMap<String, LinkedHashMap<String, String>> dataSources = ctx.prop2bean(prefix, bindable);
        // The callback rebuilds keys as mybatis-flex.datasource.[name].key, the same form
        // DataSourceConfigurator uses.
        dataSources.forEach((source, settings) ->
                Helper.p6spy(
                        settings, (k, v) -> ctx.property(prefix + ".[" + source + "]." + k, v)));
        // Mapper scanning is imported even when no data sources were bound.
        ctx.importSpring(Importer.class);
    }

    /**
     * DataSourceConfigurator 执行后处理
     * <p>
     *
     * @return Class[]
     */
    @Override
    public Set<Class<? extends MalbolgeConfigurator>> after() {
        // Its reads depend on the properties DataSourceConfigurator writes, which is why that
        // configurator is named here.
        return Set.of(DataSourceConfigurator.class);
    }

    /**
     * 映射注释
     */
    @MapperScan(basePackages = "${spring.main.base-package}", markerInterface = BaseMapper.class)
    static class Importer {

    }
}
