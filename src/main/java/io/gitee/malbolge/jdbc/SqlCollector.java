package io.gitee.malbolge.jdbc;

/**
 * 收集执行的sql，由 ServiceLoader 加载
 */
public interface SqlCollector {

    /**
     * @param connectionId 连接标识
     * @param url          数据源地址
     * @param type         语句类型
     * @param sql          执行的sql
     * @param elapsed      耗时（毫秒）
     * @param change       变更行数，未记录时为负数
     */
    void collect(int connectionId, String url, String type, String sql, long elapsed, int change);
}
