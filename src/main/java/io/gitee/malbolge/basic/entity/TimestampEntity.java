/*
 * Adds one timestamp column above the serializable root, inherited by the logically deleted entity
 * and everything below it.
 */
package io.gitee.malbolge.basic.entity;

import com.mybatisflex.annotation.Column;

import java.io.Serial;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 带时间戳的实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TimestampEntity extends BasicEntity {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 时间戳
     */
    @Column
    private LocalDateTime xtTimestamp;
}
