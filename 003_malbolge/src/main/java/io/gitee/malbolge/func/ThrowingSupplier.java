package io.gitee.malbolge.func;

import java.util.function.Supplier;

@FunctionalInterface
public interface ThrowingSupplier<T> extends Supplier<T> {

    T getWithException() throws Throwable;

    @SuppressWarnings("unchecked")
    @Override
    default T get() {
        try {
            try {
                return getWithException();
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so a checked Throwable leaves get() unwrapped even without a throws
     * clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
