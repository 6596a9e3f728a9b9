/*
 * Supplier whose body may throw any Throwable. get() rethrows it unchanged, checked exceptions
 * included, without wrapping.
 */
package io.gitee.malbolge.func;

import java.util.function.Supplier;

@FunctionalInterface
public interface ThrowingSupplier<T> extends Supplier<T> {

    T getWithException() throws Throwable;

    @Override
    default T get() {
        try {
            return getWithException();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException where this is called, so the erased cast lets the original
     * throwable escape.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
