package io.gitee.malbolge.oss;

import lombok.Data;

/**
 * oss的桶配置
 */
@SuppressWarnings({"LombokGetterMayBeUsed", "LombokSetterMayBeUsed"})
@Data
class BucketConfig {

    /**
     * 是否为默认桶
     */
    private boolean isDefault;

    /**
     * 桶名称
     */
    private String name;

    /**
     * 分桶数量，为空时不分桶
     */
    private Integer size;
}
