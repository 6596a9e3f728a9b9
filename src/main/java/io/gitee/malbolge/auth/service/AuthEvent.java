/*
 * Immutable notice of an operation, such as a delete, on one entity class and a list of ids,
 * passed to listeners through SpringApi.publishEvent.
 */
package io.gitee.malbolge.auth.service;

import cn.hutool.core.collection.ListUtil;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * 实现Spring事件对象
 *
 */
@Getter
@ToString
public class AuthEvent {
    /**
     * 操作类型，例如删除 delete
     */
    private final String type;

    /**
     * 操作目标
     */
    private final Class<?> target;

    /**
     * id值集合
     */
    private final List<String> ids;

    AuthEvent(String type, Class<?> target, List<String> ids) {
        this.type = type;
        this.target = target;
        this.ids = ListUtil.unmodifiable(ids);
    }
}
