/*
 * Consumer whose body may throw any Throwable. accept() rethrows it unchanged, checked exceptions
 * included, with no wrapper.
 */
package io.gitee.malbolge.func;

import java.util.function.Consumer;

@FunctionalInterface
public interface ThrowingConsumer<T> extends Consumer<T> {

    void acceptWithException(T t) throws Throwable;

    @Override
    default void accept(T t) {
        try {
            acceptWithException(t);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * T is inferred as RuntimeException where this is called, so the cast is erased and the
     * original throwable escapes.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
