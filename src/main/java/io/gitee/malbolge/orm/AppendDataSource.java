package io.gitee.malbolge.orm;

import java.util.Map;

/**
 * 追加数据源
 */
public interface AppendDataSource {

    /**
     * @return 追加的数据源映射
     */
    Map<String, String> appendMapping();
}
