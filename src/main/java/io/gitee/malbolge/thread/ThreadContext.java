/*
 * Keeps per-thread state as a list of Holder components found through ServiceLoader and ordered by
 * Dependent.sequence. init builds the list and initializes it in that order, and clear runs clear
 * in reverse order and detaches the list. The arguments passed to init or clear are visible to
 * holders through args only while those calls run. pause detaches the list into a ThreadState and
 * resume reattaches it, for example on another thread. The static getters reach the ThreadHolder's
 * fields and throw when none is attached.
 */
package io.gitee.malbolge.thread;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ServiceLoaderUtil;

import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.util.Dependent;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class ThreadContext {

    private static final ThreadLocal<List<Holder>> holdersLocal = new ThreadLocal<>();
    private static final ThreadLocal<Object[]> argsLocal = new ThreadLocal<>();

    /**
     * Returns the first holder in list order that is an instance of clazz, or empty when none
     * matches or no context is set.
     */
    public static <T extends Holder> Optional<T> holder(final Class<T> clazz) {
        final var holders = holdersLocal.get();
        if (holders != null) {
            for (Holder holder : holders) {
                if (clazz.isInstance(holder)) {
                    return Optional.of((T) holder);
                }
            }
        }
        return Optional.empty();
    }

    static ThreadHolder holder() {
        return holder(ThreadHolder.class)
                .orElseThrow(() -> new RuntimeException("未初始化线程上下文"));
    }

    /**
     * Yields the arguments of the given type; the stream is empty outside init and clear because
     * argsLocal is removed afterwards.
     */
    static <T> Stream<T> args(final Class<T> clazz) {
        final var builder = Stream.<T>builder();
        final Object[] args = argsLocal.get();
        if (args != null) {
            for (Object arg : args) {
                if (clazz.isInstance(arg)) {
                    builder.add((T) arg);
                }
            }
        }
        return builder.build();
    }

    public static void init(Object... args) {
        argsLocal.set(args);
        try {
            List<Holder> holders = ServiceLoaderUtil.loadList(Holder.class);
            holders = Dependent.sequence(holders);
            // Set before the init loop so a holder's init can already look up holders, as
            // ThreadHolder does through getTags; if an init throws, the list stays attached.
            holdersLocal.set(holders);
            for (Holder holder : holders) {
                holder.init();
            }
        } finally {
            argsLocal.remove();
        }
    }

    public static void clear(Object... args) {
        argsLocal.set(args);
        try {
            final List<Holder> holders = holdersLocal.get();
            if (holders != null) {
                for (int i = holders.size() - 1; i >= 0; i--) {
                    holders.get(i).clear();
                }
            }
        } finally {
            // Runs even if a clear throws, which skips the remaining holders but still detaches
            // the list.
            holdersLocal.remove();
            argsLocal.remove();
        }
    }

    public static ThreadState pause() {
        try {
            final var holders = holdersLocal.get();
            Assert.notNull(holders, "未初始化上下文");
            return new ThreadState(holders);
        } finally {
            holdersLocal.remove();
        }
    }

    public static void resume(ThreadState state) {
        Assert.notNull(state, "无有效的线程状态信息");
        Assert.notNull(state.holders, "线程状态信息已失效");
        holdersLocal.set(state.holders);
        // Nulling the field makes a state usable once; a second resume fails the assertion above.
        state.holders = null;
    }

    public static long getStartTime() {
        return holder().startTime;
    }

    public static void addTag(LogTag tag) {
        getTags().add(tag);
    }

    public static Set<LogTag> getTags() {
        return holder().tags;
    }

    public static Iterable<SqlRecord> getSqlRecords() {
        return holder().records;
    }

    public static Map<String, Object> getParams() {
        return holder().params;
    }

    public static void setParam(String name, Object value) {
        getParams().put(name, value);
    }

    public static Object getParam(String name) {
        return getParams().get(name);
    }

    public static Object removeParam(String name) {
        return getParams().remove(name);
    }

}
