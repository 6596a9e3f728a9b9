/*
 * Adds the logical delete flag; MyBatis-Flex uses the isLogicDelete column to turn deletes into
 * updates and to leave deleted rows out of queries.
 */
package io.gitee.malbolge.basic.entity;

import com.mybatisflex.annotation.Column;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 逻辑删除的实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LogicDeleteEntity extends TimestampEntity {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 注销标志
     */
    @Column(isLogicDelete = true)
    private String xtZxbz;
}
