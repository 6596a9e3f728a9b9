/*
 * Adds no fields of its own, so it maps exactly the columns that SysFieldEntity and its ancestors
 * declare.
 */
package io.gitee.malbolge.basic.entity;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 代码生成的默认父类，位于实体继承链的最下层
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysRegionEntity extends SysFieldEntity {

    @Serial
    private static final long serialVersionUID = 1L;
}
