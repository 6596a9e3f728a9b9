/*
 * Immutable record of a connection id, url, type, SQL text, elapsed value and change count.
 */
package io.gitee.malbolge.model;

public record SqlRecord(int connectionId, String url, String type, String sql, long elapsed,
        int change) {

}
