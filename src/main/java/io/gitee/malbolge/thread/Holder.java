/*
 * Lifecycle contract for components that ThreadContext loads per thread: init on setup, clear on
 * teardown, plus typed access to the call arguments.
 */
package io.gitee.malbolge.thread;

import io.gitee.malbolge.util.Dependent;

import java.util.stream.Stream;

public interface Holder extends Dependent<Holder>, ApiModule {

    /**
     * 组件加载初始化
     */
    default void init() {

    }

    /**
     * 组件卸载操作
     */
    default void clear() {

    }

    default <A> Stream<A> args(Class<A> clazz) {
        return ThreadContext.args(clazz);
    }

}
