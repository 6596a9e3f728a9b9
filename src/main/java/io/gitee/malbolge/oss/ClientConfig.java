package io.gitee.malbolge.oss;

import java.util.Map;
import java.util.Properties;

import lombok.Data;

/**
 * oss的客户端配置
 */
@SuppressWarnings({"LombokGetterMayBeUsed", "LombokSetterMayBeUsed"})
@Data
class ClientConfig {

    /**
     * 是否为默认客户端
     */
    private boolean isDefault;

    /**
     * 配置
     */
    private Properties prop;

    /**
     * 桶配置
     */
    private Map<String, BucketConfig> buckets = Map.of();
}
