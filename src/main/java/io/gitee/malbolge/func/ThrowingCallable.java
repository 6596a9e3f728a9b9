/*
 * Callable whose body may throw any Throwable. call() rethrows it as is, checked exceptions
 * included, without wrapping.
 */
package io.gitee.malbolge.func;

import java.util.concurrent.Callable;

@FunctionalInterface
public interface ThrowingCallable<T> extends Callable<T> {

    T callWithException() throws Throwable;

    @Override
    default T call() {
        try {
            return callWithException();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the erased cast does nothing and no
     * checked exception needs declaring.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
