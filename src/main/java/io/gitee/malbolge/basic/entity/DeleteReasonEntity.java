/*
 * Adds the deletion reason column to the logically deleted entity; SysFieldEntity, and so every
 * table entity here, builds on it.
 */
package io.gitee.malbolge.basic.entity;

import com.mybatisflex.annotation.Column;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 带注销原因的实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeleteReasonEntity extends LogicDeleteEntity {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 注销原因
     */
    @Column
    private String xtZxyy;
}
