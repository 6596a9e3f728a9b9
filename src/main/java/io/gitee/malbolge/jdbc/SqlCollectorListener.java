/*
 * Turns p6spy execution events into SqlCollector calls. For each statement or batch execution,
 * every collector receives the connection id, url, kind, SQL with bound values, elapsed
 * milliseconds and changed row count. Collectors are loaded once per class, so all listener
 * instances share them.
 */
package io.gitee.malbolge.jdbc;

import cn.hutool.core.util.ServiceLoaderUtil;

import com.p6spy.engine.common.StatementInformation;
import com.p6spy.engine.event.SimpleJdbcEventListener;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/**
 * p6spy的监听：把执行的每条sql交给 ServiceLoader 找到的所有 SqlCollector，由 p6spy 的 ServiceLoader 加载
 */
public class SqlCollectorListener extends SimpleJdbcEventListener {

    /**
     * Loaded when the class initializes; an empty list makes every event do nothing.
     */
    private static final List<SqlCollector> collectors = ServiceLoaderUtil.loadList(SqlCollector.class);

    /**
     * Every execute but a batch; the change count is the statement's update count, -1 for a query.
     */
    @Override
    public void onAfterAnyExecute(StatementInformation info, long timeElapsedNanos, SQLException e) {
        int change;
        try {
            // getUpdateCount throws on a closed statement or a database error, and that case
            // reports -1.
            change = info.getStatement().getUpdateCount();
        } catch (SQLException ignore) {
            change = -1;
        }
        collect(info, "statement", timeElapsedNanos, change);
    }

    @Override
    public void onAfterExecuteBatch(StatementInformation info, long timeElapsedNanos, int[] updateCounts, SQLException e) {
        // Batch counts are summed, so {1, 2, 1} gives 4; JDBC's -2 for success with an unknown
        // count lowers the sum.
        collect(info, "batch", timeElapsedNanos, updateCounts == null ? -1 : IntStream.of(updateCounts).sum());
    }

    private void collect(StatementInformation info, String type, long timeElapsedNanos, int change) {
        // Truncates to whole milliseconds, so 1,999,999 ns reports 1.
        long elapsed = TimeUnit.NANOSECONDS.toMillis(timeElapsedNanos);
        for (SqlCollector collector : collectors) {
            collector.collect(info.getConnectionInformation().getConnectionId(), info.getConnectionInformation().getUrl(),
                    type, info.getSqlWithValues(), elapsed, change);
        }
    }
}
