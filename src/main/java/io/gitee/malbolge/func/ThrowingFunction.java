/*
 * Function whose body may throw any Throwable. apply() rethrows it unchanged, checked exceptions
 * included, with no wrapper.
 */
package io.gitee.malbolge.func;

import java.util.function.Function;

@FunctionalInterface
public interface ThrowingFunction<T, R> extends Function<T, R> {

    R applyWithException(T t) throws Throwable;

    @Override
    default R apply(T t) {
        try {
            return applyWithException(t);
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
