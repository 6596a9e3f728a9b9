package io.gitee.malbolge.log;

import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.model.RequestInfo;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.model.TaskInfo;
import io.gitee.malbolge.model.UserSession;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作日志处理器
 *
 * @param <T> 处理器配置属性
 */
public abstract class OperateLogHandler<T extends OperateLogProps> {
    /**
     * Named after the concrete handler class so its output can be told apart.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 处理日志内容
     *
     * @param ctx 内容
     */
    protected abstract void handle(Context ctx);

    /**
     * 启动
     */
    protected void start() {

    }

    /**
     * 停止
     */
    protected void stop() {

    }

    /**
     * 日志处理器配置
     *
     * @return 配置
     */
    public final T props() {
        // Looked up by the runtime class, so it only works for classes registered through
        // OperateLogContext.init and throws otherwise.
        return OperateLogContext.props(getClass());
    }

    /**
     * 日志处理器名称
     *
     * @return name
     */
    public final String name() {
        // The SPI name, or the class name if the class was not registered.
        return OperateLogContext.name(getClass());
    }

    /**
     * 日志处理上下文
     */
    public interface Context {
        /**
         * 操作内容
         *
         * @return 内容
         */
        String action();

        /**
         * 标记
         *
         * @return 标记
         */
        Set<LogTag> tags();

        /**
         * 用户会话信息
         *
         * @return 用户信息
         */
        UserSession userSession();

        /**
         * 请求信息
         *
         * @return 请求信息
         */
        RequestInfo requestInfo();

        /**
         * 任务信息
         *
         * @return 任务信息
         */
        TaskInfo taskInfo();

        /**
         * SQL 执行记录
         *
         * @return 执行记录
         */
        Iterable<SqlRecord> sqlRecords();

        /**
         * 任务开始时间
         *
         * @return 开始时间
         */
        long startTime();

        /**
         * 任务结束时间
         *
         * @return 结束时间
         */
        long endTime();

        /**
         * 任务执行异常
         *
         * @return 异常信息
         */
        Throwable exception();
    }
}
