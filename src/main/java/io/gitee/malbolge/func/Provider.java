/*
 * Serializable functional interface that produces a value without any input.
 */
package io.gitee.malbolge.func;

import java.io.Serializable;

@FunctionalInterface
public interface Provider<T> extends Serializable {

    T get();
}
