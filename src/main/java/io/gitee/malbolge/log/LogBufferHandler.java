/*
 * Buffers converted log entries in an unbounded queue and hands them to a subclass in batches.
 * handle converts each context and enqueues only non-null results. When enabled, start schedules a
 * task every period that submits run to the same pool, and run drains whatever is queued into a
 * list for the batch handler. stop shuts the pool down and then calls run once more, so entries
 * queued before shutdown are still handled.
 */
package io.gitee.malbolge.log;

import cn.hutool.core.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 日志缓冲队列处理器
 *
 * @param <V> 日志类型
 * @param <T> 配置类型
 */
public abstract class LogBufferHandler<V, T extends LogBufferProps> extends OperateLogHandler<T> implements Runnable {
    private final LinkedBlockingQueue<V> queue = new LinkedBlockingQueue<>();
    private ScheduledThreadPoolExecutor executor;

    @Override
    protected final void handle(Context ctx) {
        V log = convert(ctx);
        if (log != null) {
            queue.add(log);
        }
    }

    /**
     * 是否启用队列消费
     *
     * @see OperateLogProps#isEnabled()
     */
    protected boolean isEnabled() {
        return props().isEnabled();
    }

    @Override
    protected void start() {
        if (isEnabled()) {
            T props = props();
            executor = new ScheduledThreadPoolExecutor(props.getPoolSize(),
                    ThreadUtil.createThreadFactory("log-" + name() + "-"));
            executor.scheduleAtFixedRate(() -> executor.execute(this),
                    0, props.getPeriod().toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public final void run() {
        ArrayList<V> logs = new ArrayList<>();
        // drainTo moves everything queued at this moment, so the batch handler is also called with
        // an empty list when nothing arrived during the period.
        queue.drainTo(logs);
        try {
            handle(logs);
        } catch (Throwable e) {
            log.error("{}\u65e5\u5fd7\u5904\u7406\u53d1\u751f\u9519\u8bef\uff1a{}", name(), e.getMessage(), e);
        }
    }

    @Override
    protected void stop() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
            // 处理停止前剩余的日志
            run();
        }
    }

    protected abstract V convert(Context ctx);

    protected abstract void handle(Collection<V> logs);
}
