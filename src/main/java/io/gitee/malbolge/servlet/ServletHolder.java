/*
 * Holder hook run around a unit of work on the current thread. init stamps the session from
 * getSession with a new request key and the client IP, but only when an HttpServletRequest is
 * among the holder's args. clear builds an operate log from the session, thread tags, start time
 * and SQL records, plus any request, task or exception args, when the tags include http, test or
 * trace.
 */
package io.gitee.malbolge.servlet;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.log.OperateLogCollector;
import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.model.RequestInfo;
import io.gitee.malbolge.model.TaskInfo;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.thread.Holder;
import io.gitee.malbolge.thread.ThreadContext;
import io.gitee.malbolge.util.ServletUtil;
import io.gitee.malbolge.util.UuidUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

/**
 * Http接入拦截器。
 */
@AutoSpi(Holder.class)
public class ServletHolder implements Holder {

    @Override
    public void init() {
        // Runs without a request leave the session untouched.
        this.args(HttpServletRequest.class).findFirst().ifPresent((request) -> {
            UserSession session = getSession();
            session.setRequestKey(UuidUtil.uuid4());// 生成请求标识
            session.setRemoteAddr(ServletUtil.getClientIP(request));
        });
    }

    @Override
    public void clear() {
        Set<LogTag> tags = ThreadContext.getTags();
        // Only these three tags trigger a log; other runs send nothing.
        if (tags.contains(LogTag.http) || tags.contains(LogTag.test) || tags.contains(LogTag.trace)) {
            OperateLogCollector.OperateLogCollectorBuilder builder = OperateLogCollector.builder()// 新建收集器
                    .userSession(getSession()).tags(tags).startTime(ThreadContext.getStartTime()).sqlRecords(ThreadContext.getSqlRecords());
            // Each optional part is added only when an arg of that type is present.
            this.args(RequestInfo.class).findFirst().ifPresent(builder::requestInfo);// 请求信息
            this.args(TaskInfo.class).findFirst().ifPresent(builder::taskInfo);// 任务信息
            this.args(Throwable.class).findFirst().ifPresent(builder::exception);// 异常信息
            // Passes false when the tags include test or debug, true otherwise.
            builder.build().send(!tags.contains(LogTag.test) && !tags.contains(LogTag.debug));
        }
    }
}
