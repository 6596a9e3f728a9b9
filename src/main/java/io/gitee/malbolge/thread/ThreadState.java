/*
 * Detached holder list produced by pause; resume consumes it once.
 */
package io.gitee.malbolge.thread;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ThreadState {
    List<Holder> holders;
}
