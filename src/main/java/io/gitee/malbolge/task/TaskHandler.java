/*
 * Wraps each task so it runs inside a thread context initialized with LogTag.task.
 */
package io.gitee.malbolge.task;

import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.thread.ThreadContext;

import org.springframework.core.task.TaskDecorator;
import org.springframework.lang.NonNull;

/**
 * 任务代理
 * <p>
 * 1、初始化线程上下文、移除线程上下文
 */
class TaskHandler implements TaskDecorator {

    @NonNull
    @Override
    public Runnable decorate(@NonNull Runnable runnable) {
        return () -> {
            try {
                ThreadContext.init(LogTag.task);
                runnable.run();
            } finally {
                // Done in finally so the context is cleared even when the task throws, and a
                // reused thread keeps no leftover state.
                ThreadContext.clear();
            }
        };
    }

}
