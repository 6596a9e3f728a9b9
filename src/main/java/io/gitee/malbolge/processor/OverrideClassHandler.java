package io.gitee.malbolge.processor;

/**
 * 类覆盖处理，由 ServiceLoader 加载
 */
public interface OverrideClassHandler {

    void handle(Context context) throws Throwable;

    interface Context {

        /**
         * Replaces the target class with the source class.
         */
        void copy(Class<?> source, Class<?> target) throws Throwable;
    }
}
