/*
 * Serializable root of the entity chain; every entity here descends from it.
 */
package io.gitee.malbolge.basic.entity;

import java.io.Serial;
import java.io.Serializable;

/**
 * 实体的根类
 */
public class BasicEntity implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;
}
