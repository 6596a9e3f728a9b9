/*
 * Holds the process-wide registry of log handlers: each handler is keyed by name, and its bound
 * settings and name are also indexed by class. init discovers named handler providers, binds their
 * settings and instantiates them. start and stop forward to every registered handler. exec filters
 * a context first by the global settings and then by each handler's own before calling that
 * handler.
 */
package io.gitee.malbolge.log;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.api.AntPath;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.model.LogTag;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.core.ResolvableType;

/**
 * 操作日志执行上下文</br>
 * 由 {@link OperateLogConfig} 启动内容
 */
@Slf4j
enum OperateLogContext {
    /**
     * 单例
     */
    INSTANCE;

    public static final String prefix = "log";

    private final Map<String, OperateLogHandler> handlers = new ConcurrentHashMap<>();
    private final Map<Class<?>, OperateLogProps> props = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> names = new ConcurrentHashMap<>();

    private OperateLogConfig config;

    public static void init(OperateLogConfig config) {
        INSTANCE.config = config;
        Map<String, ServiceLoader.Provider<OperateLogHandler>> map
                = SpringApi.spiNamed(OperateLogHandler.class, true);
        for (Map.Entry<String, ServiceLoader.Provider<OperateLogHandler>> entry : map.entrySet()) {
            String name = entry.getKey();
            ServiceLoader.Provider<OperateLogHandler> provider = entry.getValue();
            Class<? extends OperateLogHandler> type = provider.type();
            // Resolves the settings type T that the handler class supplies to OperateLogHandler.
            // For example, LogPrintHandler binds an OperateLogProps, and a LogBufferHandler
            // subclass binds its own LogBufferProps type.
            ResolvableType actualType = ResolvableType.forClass(type).as(OperateLogHandler.class).getGeneric(0);
            // Settings come from the prefix log.<name>; for example, the handler registered as
            // print reads log.print.
            Object props = SpringApi.prop2bean(prefix + "." + name, Bindable.of(actualType));
            INSTANCE.names.put(type, name);
            INSTANCE.props.put(type, (OperateLogProps) props);
            INSTANCE.handlers.put(name, provider.get());
        }
    }

    public static void start() {
        for (OperateLogHandler handler : INSTANCE.handlers.values()) {
            handler.start();
        }
    }

    public static void stop() {
        for (OperateLogHandler handler : INSTANCE.handlers.values()) {
            handler.stop();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends OperateLogProps> T props(Class<? extends OperateLogHandler> type) {
        OperateLogProps props = INSTANCE.props.get(type);
        // Hutool's Assert throws when the class was never registered by init, so props fails for
        // handler classes that init did not see.
        Assert.notNull(props, "\u672a\u627e\u5230 {} \u5bf9\u5e94\u7684\u914d\u7f6e", type);
        return (T) props;
    }

    public static String name(Class<? extends OperateLogHandler> type) {
        String name = INSTANCE.names.get(type);
        // A class with no registered name falls back to its fully qualified class name.
        return StrUtil.blankToDefault(name, type.getName());
    }

    private static boolean available(OperateLogProps props, OperateLogHandler.Context context) {
        String action = context.action();
        Set<LogTag> tags = context.tags();
        Set<String> actionInclude = props.getActionInclude();
        Set<LogTag> tagInclude = props.getTagInclude();
        // A context passes when it is enabled, when either both include sets are empty or any
        // action pattern or included tag matches, and when no exclude pattern or excluded tag
        // matches. For example, with actionInclude {p} and an empty tagInclude, a context passes
        // only if p matches its action and none of its tags is in tagExclude. Excludes override
        // includes.
        return props.isEnabled()
                && (actionInclude.isEmpty() && tagInclude.isEmpty()
                || actionInclude.stream().anyMatch(pattern -> AntPath.match(pattern, action))
                || tagInclude.stream().anyMatch(tags::contains))
                && props.getActionExclude().stream().noneMatch(pattern -> AntPath.match(pattern, action))
                && props.getTagExclude().stream().noneMatch(tags::contains);
    }

    public static void exec(OperateLogHandler.Context context) {
        OperateLogConfig config = INSTANCE.config;
        Assert.notNull(config, "\u672a\u8bbe\u7f6e config");
        if (available(config, context)) {
            for (Map.Entry<String, OperateLogHandler> entry : INSTANCE.handlers.entrySet()) {
                String name = entry.getKey();
                OperateLogHandler handler = entry.getValue();
                if (available(handler.props(), context)) {
                    try {
                        // A failure in one handler is logged and swallowed, so the remaining
                        // handlers still receive the context.
                        handler.handle(context);
                    } catch (Throwable e) {
                        log.error("\u65e5\u5fd7\u5904\u7406\u5668\u53d1\u751f\u9519\u8bef\uff1a{}", name, e);
                    }
                }
            }
        }
    }
}
