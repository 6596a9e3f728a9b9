/*
 * Rewrites the data source key of each mapper call. Blank keys pass through, keys recorded as
 * undefined map to the default source, and configured aliases map to real source names; alias
 * entries are bound from properties under the datasource prefix.
 */
package io.gitee.malbolge.orm;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.datasource.DataSourceShardingStrategy;

import io.gitee.malbolge.annotation.AutoImport;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据源别名
 */
@ConfigurationProperties(prefix = "datasource")
@AutoImport
@Data
public class DataSourceAlias implements DataSourceShardingStrategy {
    /**
     * 别名 key: 别名, value: 数据源名称
     */
    private Map<String, String> alias = Map.of();

    /**
     * 未定义的
     */
    private transient Map<String, String> undefined = Map.of();

    @Override
    public String doSharding(String currentDataSourceKey, Object mapper, Method mapperMethod, Object[] methodArgs) {
        if (StrUtil.isBlank(currentDataSourceKey)) {
            return currentDataSourceKey;
        } else if (undefined.containsKey(currentDataSourceKey)) {
            return undefined.get(currentDataSourceKey);
        } else if (CollUtil.isNotEmpty(alias)) {
            return alias.getOrDefault(currentDataSourceKey, currentDataSourceKey);
        }
        return currentDataSourceKey;
    }
}
