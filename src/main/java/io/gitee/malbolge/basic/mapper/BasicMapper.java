package io.gitee.malbolge.basic.mapper;

import com.mybatisflex.core.BaseMapper;

/**
 * 映射的基类
 */
public interface BasicMapper<T> extends BaseMapper<T> {
}
