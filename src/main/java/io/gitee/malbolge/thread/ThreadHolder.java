/*
 * Core holder that carries the thread's start time, log tags, parameters, session and SQL queues,
 * and also acts as the SQL collector. Each collected statement is formatted into a SqlRecord and
 * appended to the context-wide records queue and to the current capture queue, whichever of them
 * exist.
 */
package io.gitee.malbolge.thread;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.jdbc.SqlCollector;
import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.util.SqlFormatUtil;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

@AutoSpi.Group({
        // 实现holder接口
        @AutoSpi(Holder.class),
        // 实现sql收集接口
        @AutoSpi(SqlCollector.class)
})
public class ThreadHolder implements Holder, SqlCollector {

    Long startTime;
    Set<LogTag> tags;
    Map<String, Object> params;
    UserSession session;
    Queue<SqlRecord> records;
    Queue<SqlRecord> capture;

    @Override
    public void init() {
        startTime = System.currentTimeMillis();
        this.tags = new HashSet<>();
        params = new HashMap<>();
        session = new UserSession();
        args(LogTag.class).forEach(tag -> this.tags.add(tag));
        // Read back through ThreadContext, which works because holdersLocal is set before init
        // runs.
        final var tags = ThreadContext.getTags();
        if (tags.contains(LogTag.http) || tags.contains(LogTag.test) || tags.contains(LogTag.trace)) {
            records = new ArrayDeque<>();
        }
    }

    @Override
    public void collect(final int connectionId, final String url, final String type, final String sql, final long elapsed, final int change) {
        ThreadContext.holder(ThreadHolder.class)
                .filter(holder -> holder.records != null || holder.capture != null)
                .ifPresent(holder -> {
                    final SqlRecord record = new SqlRecord(connectionId, url, type, SqlFormatUtil.plain(sql), elapsed, change);
                    if (holder.records != null) {
                        holder.records.add(record);
                    }
                    if (holder.capture != null) {
                        holder.capture.add(record);
                    }
                });
    }

    @Override
    public Set<Class<? extends Holder>> before() {
        return Set.of(Holder.class);
    }
}
