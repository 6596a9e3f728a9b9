/*
 * Carries the data of one operation: session, request, task, SQL records, times, exception and
 * tags. Through send it passes itself to OperateLogContext, which dispatches it to the handlers.
 * It is built with a builder in which tags default to an empty set.
 */
package io.gitee.malbolge.log;

import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.model.RequestInfo;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.model.TaskInfo;
import io.gitee.malbolge.model.UserSession;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * 操作日志收集器
 */
@Builder
@Getter
@Accessors(fluent = true)
public class OperateLogCollector implements OperateLogHandler.Context {
    /**
     * 标记
     */
    @Builder.Default
    private Set<LogTag> tags = Set.of();

    /**
     * 用户会话信息
     */
    private UserSession userSession;

    /**
     * 请求信息
     */
    private RequestInfo requestInfo;

    /**
     * 任务信息
     */
    private TaskInfo taskInfo;

    /**
     * SQL执行记录
     */
    private Iterable<SqlRecord> sqlRecords;

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * 结束时间
     */
    private long endTime;

    /**
     * 调用异常
     */
    private Throwable exception;

    /**
     * 把本次信息收集并发送到日志处理器
     *
     * @param async 是否异步执行，即不阻塞当前调用栈，生成新虚拟线程异步执行
     */
    public void send(boolean async) {
        // An end time of 0 is filled with the current wall-clock milliseconds at the moment of
        // sending.
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
        }
        if (async) {
            // The virtual thread does not inherit inheritable thread locals, so handlers run
            // without the caller's values for them.
            Thread.ofVirtual()
                    .name(this.getClass().getName())
                    .inheritInheritableThreadLocals(false)
                    .start(this::exec);
        } else {
            exec();
        }
    }

    private void exec() {
        OperateLogContext.exec(this);
    }

    @Override
    public String action() {
        // The request path serves as the action for include and exclude matching; without a
        // request the action is null.
        if (requestInfo != null) {
            return requestInfo.getPath();
        }
        return null;
    }
}
