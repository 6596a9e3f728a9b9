/*
 * Supplies types for positions declared as Object: given a value it takes the value's runtime
 * type, and without one it assumes Map<String, Object> for string keys or List<Object> for integer
 * keys. Returning null lets the resolver keep the type it already had.
 */
package io.gitee.malbolge.resolver;

import java.util.List;
import java.util.Map;

import org.springframework.core.ResolvableType;

/**
 * object 类型的推理器，此类已包含在默认包中
 *
 */
class ObjectReasoner implements Reasoner {

	/**
	 * 映射类型
	 */
	private final static ResolvableType MAP_TYPE = ResolvableType.forClassWithGenerics(Map.class, String.class,
			Object.class);

	/**
	 * 集合类型
	 */
	private final static ResolvableType LIST_TYPE = ResolvableType.forClassWithGenerics(List.class, Object.class);

	@Override
	public ResolvableType define(ResolvableType type, Object target) {
		if (type.toClass() == Object.class && target != null) {
			return ResolvableType.forInstance(target);
		}
		return null;
	}

	@Override
	public ResolvableType assume(ResolvableType type, Class<?> keyType) {
		// So a path such as "a.b" on an Object field treats b as a map key, and setValue can then
		// create that map.
		if (type.toClass() == Object.class && keyType == String.class) {
			return MAP_TYPE;
		}
		if (type.toClass() == Object.class && keyType == Integer.class) {
			return LIST_TYPE;
		}
		return null;
	}

}
