/*
 * Reads and writes JavaBean properties through their getter and setter, caching per class the
 * properties that have both. support accepts a type only when the class has at least one such
 * property, and getType returns null for other names so the resolver can try the next accessor.
 */
package io.gitee.malbolge.resolver;

import cn.hutool.core.lang.Assert;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;

/**
 * 对象访问器
 *
 */
class ObjectAccessor implements Accessor<String> {

	/**
	 * 属性信息
	 */
	private final static Map<Class<?>, Map<String, PropertyInfo>> propertyInfos = new ConcurrentHashMap<>();

	/**
	 * Builds the readable-and-writable property map for a class on first use and reuses it
	 * afterwards; the cache is keyed by raw class, so the generic arguments of the given type do
	 * not change the result.
	 */
	private Map<String, PropertyInfo> getInfo(ResolvableType type) {
		return propertyInfos.computeIfAbsent(type.toClass(), i -> Stream.of(BeanUtils.getPropertyDescriptors(i))
				.filter(it -> it.getWriteMethod() != null && it.getReadMethod() != null)
				.collect(Collectors.toMap(FeatureDescriptor::getName, PropertyInfo::new)));
	}

	@Override
	public boolean support(ResolvableType type) {
		return !getInfo(type).isEmpty();
	}

	@Override
	public ResolvableType getType(ResolvableType type, String property) {
		PropertyInfo info = getInfo(type).get(property);
		return info != null ? info.type : null;
	}

	@Override
	@SneakyThrows
	public Object getValue(ResolvableType type, String property, Object target) {
		PropertyInfo info = getInfo(type).get(property);
		// getValue and setValue look the property up without a null check; support and getType are
		// the checks that come first during resolving.
		return info.descriptor.getReadMethod().invoke(target);
	}

	@Override
	@SneakyThrows
	public Object setValue(ResolvableType type, String property, Object target, Object value) {
		if (null == target) {
			// Size 0 is passed only to satisfy the interface; instance ignores it and calls the
			// class's no-argument constructor.
			target = instance(type, 0);
		}
		PropertyInfo info = getInfo(type).get(property);
		info.descriptor.getWriteMethod().invoke(target, value);
		return target;
	}

	@Override
	public Object instance(ResolvableType type, int size) {
		return BeanUtils.instantiateClass(type.toClass());
	}

	private static class PropertyInfo {

		/**
		 * 属性描述
		 */
		private final PropertyDescriptor descriptor;

		/**
		 * 类型
		 */
		private final ResolvableType type;

		/**
		 * Keeps the descriptor and chooses one type for the property from its getter and setter.
		 */
		public PropertyInfo(PropertyDescriptor descriptor) {
			Method read = descriptor.getReadMethod();
			Method write = descriptor.getWriteMethod();
			Assert.notNull(read, "{} 中未找到get方法", descriptor);
			Assert.notNull(write, "{} 中未找到set方法", descriptor);
			this.descriptor = descriptor;
			ResolvableType readType = ResolvableType.forMethodReturnType(read);
			ResolvableType writeType = ResolvableType.forMethodParameter(write, 0);
			// The getter's type wins only when it is strictly narrower than the setter's
			// parameter; for example, a getter returning List<String> with a setter taking
			// Collection<String> gives List<String>. Otherwise the setter type is used.
			if (!writeType.equals(readType) && writeType.isAssignableFrom(readType)) {
				type = readType;
			} else {
				type = writeType;
			}
		}

	}

}
