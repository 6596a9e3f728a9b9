/*
 * Reads record components through their accessor methods and writes them by building a fresh
 * record through the constructor that takes all components. Component data is cached per record
 * class in declaration order, and getType returns null for names that are not components.
 */
package io.gitee.malbolge.resolver;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjUtil;

import io.gitee.malbolge.func.ThrowingFunction;

import java.lang.reflect.RecordComponent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.springframework.core.ResolvableType;

/**
 * 记录访问器
 *
 */
class RecordAccessor implements Accessor<String> {

	/**
	 * 属性信息
	 */
	private final static Map<Class<?>, Map<String, PropertyInfo>> propertyInfos = new ConcurrentHashMap<>();

	/**
	 * LinkedHashMap keeps declaration order, and the merge function throws if two components share
	 * a name.
	 */
	private Map<String, PropertyInfo> getInfo(ResolvableType result) {
		return propertyInfos.computeIfAbsent(result.toClass(),
				i -> Stream.of(i.getRecordComponents())
						.collect(Collectors.toMap(RecordComponent::getName, PropertyInfo::new, (a, b) -> {
							throw new RuntimeException("重复的字段：" + a.component + " 和 " + b.component);
						}, LinkedHashMap::new)));
	}

	@SneakyThrows
	private Object newInstance(Class<?> type, ThrowingFunction<RecordComponent, Object> function) {
		// Parameter types and argument values both come from getRecordComponents in the same
		// order, so each value lands in the matching constructor slot; the function is called once
		// per component.
		Class<?>[] types = Stream.of(type.getRecordComponents())
				.map(RecordComponent::getType)
				.toArray(Class<?>[]::new);
		var constructor = type.getDeclaredConstructor(types);
		Object[] values = Stream.of(type.getRecordComponents())
				.map(function)
				.toArray(Object[]::new);
		return constructor.newInstance(values);
	}

	@Override
	public boolean support(ResolvableType type) {
		// Any record is accepted, including one with no components; for such a record getType
		// returns null for every name.
		return type.toClass().isRecord();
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
		return info.component.getAccessor().invoke(target);
	}

	@Override
	@SneakyThrows
	public Object setValue(ResolvableType type, String property, Object target, Object value) {
		// Records are immutable, so setting builds a new record. The named component gets the
		// value and the others are copied from target, or take their default value when there is
		// no target yet. Callers must keep the returned instance.
		return newInstance(type.toClass(), component -> {
			if (ObjUtil.equals(component.getName(), property)) {
				return value;
			}
			if (target == null) {
				// Primitive components get their default such as 0 or false instead of null, which
				// the constructor could not take for them.
				return ClassUtil.getDefaultValue(component.getType());
			}
			return component.getAccessor().invoke(target);
		});
	}

	@Override
	@SneakyThrows
	public Object instance(ResolvableType type, int size) {
		// size is ignored; for example, a record Point(int x, String y) starts as Point(0, null).
		return newInstance(type.toClass(), component -> ClassUtil.getDefaultValue(component.getType()));
	}

	private static class PropertyInfo {

		/**
		 * 字段
		 */
		private final RecordComponent component;

		/**
		 * 类型
		 */
		private final ResolvableType type;

		public PropertyInfo(RecordComponent component) {
			this.component = component;
			// getGenericType keeps generic arguments, so a List<String> component resolves to
			// List<String> rather than the raw List.
			this.type = ResolvableType.forType(component.getGenericType());
		}

	}

}
