/*
 * Serializable functional interface that accepts one value and returns nothing.
 */
package io.gitee.malbolge.func;

import java.io.Serializable;

@FunctionalInterface
public interface Receiver<T> extends Serializable {

    void set(T value);
}
