/*
 * Reads and writes map entries by string key, converting the key text to the map's declared key
 * type before each lookup or put. A null target on write is replaced by a new map of the declared
 * class.
 */
package io.gitee.malbolge.resolver;

import cn.hutool.core.convert.Convert;

import java.util.Map;

import org.springframework.core.CollectionFactory;
import org.springframework.core.ResolvableType;

/**
 * 映射访问器
 *
 */
class MapAccessor implements Accessor<String> {

	/**
	 * 映射类型
	 */
	private static final ResolvableType MAP_TYPE = ResolvableType.forClass(Map.class);

	@Override
	public boolean support(ResolvableType type) {
		return MAP_TYPE.isAssignableFrom(type);
	}

	@Override
	public ResolvableType getType(ResolvableType type, String property) {
		// Every key yields the declared value type, so a key not yet in the map still resolves to
		// a type.
		return type.asMap().getGeneric(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object getValue(ResolvableType type, String property, Object target) {
		Map<Object, Object> map = (Map<Object, Object>) target;
		return map.get(key(type, property));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object setValue(ResolvableType type, String property, Object target, Object value) {
		if (null == target) {
			// 16 is only the initial capacity given to the new map.
			target = instance(type, 16);
		}
		Map<Object, Object> map = (Map<Object, Object>) target;
		map.put(key(type, property), value);
		return target;
	}

	/**
	 * The key converted to the map's key type, such as an enum constant or a number.
	 */
	private static Object key(ResolvableType type, String property) {
		return Convert.convert(type.asMap().getGeneric(0).toClass(), property);
	}

	@Override
	public Object instance(ResolvableType type, int size) {
		// The key class is passed so that CollectionFactory can build an EnumMap when the declared
		// key type is an enum.
		Class<?> keyType = type.asMap().getGeneric(0).toClass();
		return CollectionFactory.createMap(type.toClass(), keyType, size);
	}

}
