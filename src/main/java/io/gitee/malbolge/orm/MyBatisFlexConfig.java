/*
 * Finishes MyBatis-Flex setup once its beans are injected. It checks data-source aliases,
 * registers the audit-field listener and the alias sharding strategy, and marks mapper data
 * sources that are missing so they fall back to the default. It then creates extra data sources
 * that AppendDataSource beans ask for, built from the XML configuration. All steps share one
 * FlexDataSource and a map from each registered key to its configured source name.
 */
package io.gitee.malbolge.orm;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.FlexGlobalConfig;
import com.mybatisflex.core.datasource.DataSourceBuilder;
import com.mybatisflex.core.datasource.DataSourceManager;
import com.mybatisflex.core.query.QueryColumnBehavior;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;

import io.gitee.malbolge.annotation.AutoImport;
import io.gitee.malbolge.api.Helper;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.basic.entity.BasicEntity;
import io.gitee.malbolge.basic.mapper.BasicMapper;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

@ConditionalOnClass(BasicMapper.class)
@AutoImport
@Slf4j
public class MyBatisFlexConfig {

    @Autowired
    void myBatisFlexConfig(
            ObjectProvider<BasicMapper<?>> provider,
            ObjectProvider<AppendDataSource> appends,
            DataSourceAlias dsAlias
    ) {
        FlexGlobalConfig config = FlexGlobalConfig.getDefaultConfig();
        // Without a MyBatis configuration nothing is set up, so the aliases, listeners and
        // strategy stay unregistered.
        if (config.getConfiguration() == null) {
            return;
        }
        com.mybatisflex.core.datasource.FlexDataSource dataSource = config.getDataSource();
        SysFieldHandler handler = new SysFieldHandler();
        final HashMap<String, String> undefined = new HashMap<>();
        final Map<String, String> alias = dsAlias.getAlias();
        if (CollUtil.isNotEmpty(alias)) {
            Map<String, DataSource> map = dataSource.getDataSourceMap();
            // Each alias must point at an existing data source and must not itself be a real
            // source name; either failure throws at startup.
            alias.forEach((key, value) -> {
                Assert.isTrue(map.containsKey(value), "未找到数据源：{}", value);
                Assert.isFalse(map.containsKey(key), "数据源{}的别名{}和其他数据源重复", value, key);
            });
        }
        config.registerInsertListener(handler, BasicEntity.class);
        config.registerUpdateListener(handler, BasicEntity.class);
        DataSourceManager.setDataSourceShardingStrategy(dsAlias);
        for (BasicMapper<?> mapper : provider) {
            TableInfo info = TableInfoFactory.ofMapperClass(mapper.getClass());
            String key = info.getDataSource();
            // A mapper's source counts as undefined only if its key is neither a registered source
            // nor an alias. For example, key archive with no such source maps to the default key.
            if (StrUtil.isNotBlank(key)
                    && !dataSource.getDataSourceMap().containsKey(key)
                    && !alias.containsKey(key)) {
                undefined.put(key, dataSource.getDefaultDataSourceKey());
            }
        }
        if (CollUtil.isNotEmpty(undefined)) {
            log.info("数据源{}未定义，将使用默认数据源", undefined.keySet());
            dsAlias.setUndefined(undefined);
        }
        HashMap<String, String> allMapping = new HashMap<>();
        dataSource.getDataSourceMap().keySet().forEach(key -> {
            // Every registered source needs a mybatis-flex.datasource.[key].info.source property;
            // getRequiredProperty throws if one is missing.
            String name = SpringApi.props().getRequiredProperty("mybatis-flex.datasource.[" + key + "].info.source");
            allMapping.put(key, name);
        });
        XmlResolver.Api api = SpringApi.props().getRequiredProperty("malbolge.xml", XmlResolver.Api.class);
        for (AppendDataSource append : appends) {
            final Map<String, String> appendMapping = append.appendMapping();
            if (CollUtil.isNotEmpty(appendMapping)) {
                appendMapping.keySet().forEach(key -> {
                    // Looks for a registered source whose configured source name equals the
                    // requested key. If one is found, its key becomes the mapping value and
                    // nothing new is built.
                    String alreadyExist = allMapping.entrySet().stream()
                            .filter(e -> ObjUtil.equals(e.getValue(), key))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .orElse(null);
                    if (StrUtil.isNotEmpty(alreadyExist)) {
                        appendMapping.put(key, alreadyExist);
                    } else {
                        // Otherwise a source is built from the key's XML entry and registered as
                        // the key plus # and four random characters. The name is written back into
                        // the append's map, which must therefore be mutable. It is also added to
                        // allMapping, so a later request for the same key reuses it.
                        String name = key + "#" + RandomUtil.randomString(4);
                        XmlResolver.Attr options = api.attr("/config/dataSources/" + key);
                        Helper.p6spy(options, options::put);
                        DataSourceBuilder builder = new DataSourceBuilder(options);
                        DataSource bean = builder.build();
                        dataSource.addDataSource(name, bean);
                        appendMapping.put(key, name);
                        allMapping.put(name, key);
                    }
                });
            }
        }
        // Stops MyBatis-Flex from dropping any query condition because of its value.
        QueryColumnBehavior.setIgnoreFunction(QueryColumnBehavior.IGNORE_NONE);
    }
}
