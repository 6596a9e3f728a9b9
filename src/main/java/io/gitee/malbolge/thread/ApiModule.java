/*
 * Gives each thread-context component access to the current thread's ThreadHolder: its user
 * session, a swappable SQL capture queue, and the records queue that collects SQL for the whole
 * context. The captureSql overloads open a fresh capture queue around a task and then close it.
 * When another capture was already open, they append the new records to that outer queue and put
 * it back, so captures nest. Every method here throws if the thread has no ThreadHolder attached.
 */
package io.gitee.malbolge.thread;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjUtil;

import io.gitee.malbolge.func.ThrowingRunnable;
import io.gitee.malbolge.func.ThrowingSupplier;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.model.UserSession;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

public interface ApiModule {

    /**
     * 获取用户会话信息
     */
    default UserSession getSession() {
        return ThreadContext.holder().session;
    }

    /**
     * Swaps the capture queue: true starts an empty one and false stops capturing. It returns the
     * queue being replaced, or an empty list if none was open, so calling it with true while a
     * capture is open drops that queue from the thread.
     */
    default Iterable<SqlRecord> captureSql(boolean mode) {
        ThreadHolder holder = ThreadContext.holder();
        final Queue<SqlRecord> result = holder.capture;
        holder.capture = mode ? new ArrayDeque<>() : null;
        return ObjUtil.defaultIfNull(result, List.of());
    }

    /**
     * The finally ends this capture even if the task throws, so its queue does not stay on the
     * thread. Records are lost on that path because the exception propagates.
     */
    default Iterable<SqlRecord> captureSql(ThrowingRunnable runnable) {
        Iterable<SqlRecord> result;
        // Saved before captureSql(true) replaces it, because the queue that call returns is
        // ignored.
        final Queue<SqlRecord> outer = ThreadContext.holder().capture;
        try {
            captureSql(true);
            runnable.run();
        } finally {
            result = captureSql(false);
            resumeCapture(outer, result);
        }
        return result;
    }

    default void captureSql(ThrowingRunnable runnable, Consumer<Iterable<SqlRecord>> consumer) {
        final Queue<SqlRecord> outer = ThreadContext.holder().capture;
        try {
            captureSql(true);
            runnable.run();
        } finally {
            final var result = captureSql(false);
            resumeCapture(outer, result);
            consumer.accept(result);
        }
    }

    default <T> T captureSql(ThrowingSupplier<T> supplier, Consumer<Iterable<SqlRecord>> consumer) {
        final Queue<SqlRecord> outer = ThreadContext.holder().capture;
        try {
            captureSql(true);
            return supplier.get();
        } finally {
            final var result = captureSql(false);
            resumeCapture(outer, result);
            consumer.accept(result);
        }
    }

    /**
     * A block run inside another block hands its records on to the outer capture, which goes on.
     */
    private static void resumeCapture(Queue<SqlRecord> outer, Iterable<SqlRecord> records) {
        if (outer != null) {
            records.forEach(outer::add);
            ThreadContext.holder().capture = outer;
        }
    }

    /**
     * Fails unless init created the records queue, which happens only when the tags include http,
     * test or trace.
     */
    default void releaseSql(Iterable<SqlRecord> records) {
        final ThreadHolder holder = ThreadContext.holder();
        Assert.notNull(holder.records, "当前线程无法记录sql");
        for (SqlRecord record : records) {
            holder.records.add(record);
        }
    }

    default void releaseSql(SqlRecord record) {
        final ThreadHolder holder = ThreadContext.holder();
        Assert.notNull(holder.records, "当前线程无法记录sql");
        holder.records.add(record);
    }

}
