package io.gitee.malbolge.resolver;

import org.springframework.core.ResolvableType;

/**
 * 访问器
 *
 */
public interface Accessor<T> {

	/**
	 * 检查类型是否支持
	 */
	boolean support(ResolvableType type);

	/**
	 * 将指定属性转为类型
	 */
	ResolvableType getType(ResolvableType type, T property);

	/**
	 * 获取指定属性的值
	 */
	Object getValue(ResolvableType type, T property, Object target);

	/**
	 * 设置指定属性的值
	 * 
	 * @param target 若为 null，则将生成一个新实例
	 * @return 返回处理后的实例
	 */
	Object setValue(ResolvableType type, T property, Object target, Object value);

	/**
	 * 生成初始化实例
	 */
	Object instance(ResolvableType type, int size);

}
