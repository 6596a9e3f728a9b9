/*
 * Binds the oss.* properties, and once Spring has set them, normalises them and hands itself to
 * OssUtil. Clients and buckets with blank names are dropped. Each client or bucket flagged default
 * is then also registered under the empty-string key, which OssUtil looks up when no name is given
 * or configured.
 */
package io.gitee.malbolge.oss;

import cn.hutool.core.text.CharSequenceUtil;

import io.gitee.malbolge.annotation.AutoImport;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * oss的配置
 */
@ConfigurationProperties(prefix = "oss")
@AutoImport
@SuppressWarnings({"LombokGetterMayBeUsed", "LombokSetterMayBeUsed", "unused"})
@Data
public class ObjectStorageConfig implements InitializingBean {

    /**
     * 客户端名称
     */
    private String client;

    /**
     * 桶名称
     */
    private String bucket;

    /**
     * 客户端
     */
    private Map<String, ClientConfig> clients = Map.of();

    @Override
    public void afterPropertiesSet() {
        this.clients.keySet().removeIf(CharSequenceUtil::isBlank);
        for (ClientConfig config : this.clients.values()) {
            Map<String, BucketConfig> buckets = config.getBuckets();
            buckets.keySet().removeIf(CharSequenceUtil::isBlank);
            // For example, buckets {a (default), b} become {"": a, a: a, b: b}. toMap throws on a
            // duplicate key, so two defaults in one map stop startup.
            Map<String, BucketConfig> bucketMap = config.getBuckets().values().stream()
                    .filter(i -> i != null && i.isDefault())
                    .collect(Collectors.toMap(i -> "", Function.identity()));
            bucketMap.putAll(buckets);
            config.setBuckets(bucketMap);
        }
        Map<String, ClientConfig> configMap = this.clients.values().stream()
                .filter(i -> i != null && i.isDefault())
                .collect(Collectors.toMap(i -> "", Function.identity()));
        // Blank keys were removed above, so putAll only adds the named entries and never
        // overwrites the default under "".
        configMap.putAll(this.clients);
        this.clients = configMap;
        // This is assigned last, so OssUtil only ever sees the normalised maps.
        OssUtil.config = this;
    }
}
