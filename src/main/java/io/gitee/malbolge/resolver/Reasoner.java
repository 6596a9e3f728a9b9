package io.gitee.malbolge.resolver;

import org.springframework.core.ResolvableType;

/**
 * 推理器<br />
 * 由于 Java 泛型的限制，在某些使用场景下，可能无法正确获得值的类型，此时默认会使用 {@code Object, Object} 类型来描述。此场景下，可委托此接口来获得正确类型
 * 
 * @see io.gitee.malbolge.resolver
 */
public interface Reasoner {

	/**
	 * 根据 {@code type} 结合已有值推断出真正的类型，若无法推断出则返回 {@code null}
	 */
	ResolvableType define(ResolvableType type, Object target);

	/**
	 * 根据 {@code keyType} 返回假设类型，以便跳过 {@code resolve} 相关方法中的类型检查
	 */
	ResolvableType assume(ResolvableType type, Class<?> keyType);

}
