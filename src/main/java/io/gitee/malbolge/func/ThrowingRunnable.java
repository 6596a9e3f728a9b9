/*
 * Runnable whose body may throw any Throwable. run() rethrows it unchanged, including checked
 * exceptions.
 */
package io.gitee.malbolge.func;

@FunctionalInterface
public interface ThrowingRunnable extends Runnable {

    void runWithException() throws Throwable;

    @Override
    default void run() {
        try {
            runWithException();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException here, so the erased cast lets the original throwable
     * escape.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
