/*
 * Reads and writes array elements by integer index, growing the array when a write lands past its
 * end. Because an array cannot be resized, setValue may return a different array than it was
 * given, and the caller must store that result back in the parent.
 */
package io.gitee.malbolge.resolver;

import java.lang.reflect.Array;

import org.springframework.core.ResolvableType;

/**
 * 数组访问器
 *
 */
class ArrayAccessor implements Accessor<Integer> {

	@Override
	public boolean support(ResolvableType type) {
		return type.isArray();
	}

	@Override
	public ResolvableType getType(ResolvableType type, Integer property) {
		return type.getComponentType();
	}

	@Override
	public Object getValue(ResolvableType type, Integer property, Object target) {
		int length = Array.getLength(target);
		// An index at or past the end reads as null rather than throwing, so a short array looks
		// like a missing value.
		return property < length ? Array.get(target, property) : null;
	}

	@Override
	public Object setValue(ResolvableType type, Integer property, Object target, Object value) {
		if (null == target) {
			target = instance(type, property + 1);
		}
		int length = Array.getLength(target);
		// Growth copies into a new array of exactly property + 1 slots; for example, writing index
		// 4 into a length-2 array gives length 5, with slots 2 and 3 left at the component
		// default.
		if (property >= length) {
			Object array = instance(type, property + 1);
			System.arraycopy(target, 0, array, 0, length);
			target = array;
		}
		Array.set(target, property, value);
		return target;
	}

	@Override
	public Object instance(ResolvableType type, int size) {
		Class<?> componentType = type.getComponentType().toClass();
		return Array.newInstance(componentType, size);
	}

}
