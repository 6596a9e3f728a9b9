/*
 * Resolves dotted and bracketed property expressions against a typed value, one level at a time.
 * parse turns the text into String names and Integer indexes, and resolve feeds them to handle,
 * which picks an accessor by key class and support, then records the child value, its type and the
 * accessor in a Context. Each public query is a Context whose complete turns the finished walk
 * into its result. setValue instead writes back from the innermost level outward, because array
 * and record accessors may return new instances.
 */
package io.gitee.malbolge.resolver;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ServiceLoaderUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.TypeDescriptor;

/**
 * 类型解析器
 * 
 */
public class TypeResolver {

	/**
	 * 规范的索引值
	 */
	private static final Pattern NORMALIZE_INDEX = Pattern.compile("(0|[1-9][0-9]*)");

	/**
	 * Accessors grouped by the key type in their Accessor declaration: Integer for the array and
	 * collection accessors, String for the map, record and bean accessors.
	 */
	private static final Map<Class<?>, List<Accessor>> ACCESSOR_MAP = new HashMap<>();

	private static final List<Reasoner> REASONERS;

	static {
		// Service-loaded accessors come first in each group, so they are tried before the built-in
		// ones; among the String ones, the bean accessor is tried last.
		List<Accessor> accessors = ServiceLoaderUtil.loadList(Accessor.class);
		accessors.add(new CollectionAccessor());
		accessors.add(new MapAccessor());
		accessors.add(new ArrayAccessor());
		accessors.add(new RecordAccessor());
		accessors.add(new ObjectAccessor());
		for (Accessor accessor : accessors) {
			Class<?> type = ResolvableType.forClass(accessor.getClass()).as(Accessor.class).getGeneric(0).toClass();
			ACCESSOR_MAP.computeIfAbsent(type, i -> new ArrayList<>()).add(accessor);
		}
		REASONERS = ServiceLoaderUtil.loadList(Reasoner.class);
		REASONERS.add(new ObjectReasoner());
	}

	/**
	 * 给定的属性名是否是规范的属性名（不包含点）
	 */
	public static boolean isNormalizeProperty(String name) {
		return !name.contains(".");
	}

	/**
	 * 给定的属性名是否是规范的索引名
	 */
	public static boolean isNormalizeIndex(String name) {
		// Accepts 0 or digits with no leading zero, so "01" is not an index and is treated as a
		// property name instead.
		return NORMALIZE_INDEX.matcher(name).matches();
	}

	/**
	 * 将给定的表达式解析为符合属性名和索引名的集合中的成员
	 * 
	 * @return 如果无法被解析则返回 {@code null}
	 */
	public static List<Object> parse(String expression) {
		List<Object> result = new ArrayList<>();
		// An empty expression parses to no steps, so resolve reports the root value and type
		// unchanged.
		if (!expression.isEmpty()) {
			List<String> paths = StrUtil.split(expression, '.');
			for (String path : paths) {
				// Bracket suffixes are read from the right but each one is inserted at the same
				// index, which puts them back in left-to-right order; for example, "a.b[0][x]"
				// gives a, b, 0, x.
				int index = result.size();
				boolean nest = false;
				while (path.endsWith("]")) {
					nest = true;
					int end = path.length();
					int start = path.lastIndexOf('[');
					if (start < 0) {
						return null;
					}
					String text = path.substring(start + 1, end - 1);
					if (isNormalizeIndex(text)) {
						int i = Integer.parseInt(text);
						// A digit string beyond int range makes parseInt throw
						// NumberFormatException instead of returning null.
						Assert.isTrue(i >= 0, "非法索引值：{}", i);
						result.add(index, i);
						path = path.substring(0, start);
					} else if (isNormalizeProperty(text)) {
						result.add(index, text);
						path = path.substring(0, start);
					} else {
						return null;
					}
				}
				// A segment made only of brackets, such as the "[0]" in "[0].a", adds nothing for
				// its empty head.
				if (path.isEmpty() && nest) {
					continue;
				} else if (isNormalizeIndex(path)) {
					int i = Integer.parseInt(path);
					Assert.isTrue(i >= 0, "非法索引值：{}", i);
					result.add(index, i);
				} else if (isNormalizeProperty(path)) {
					result.add(index, path);
				} else {
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * The first reasoner with a non-null answer wins; if none answers, the given type stands.
	 * assume below follows the same rule.
	 */
	private static ResolvableType define(ResolvableType type, Object target) {
		for (Reasoner reasoner : REASONERS) {
			ResolvableType result = reasoner.define(type, target);
			if (result != null) {
				return result;
			}
		}
		return type;
	}

	private static ResolvableType assume(ResolvableType type, Class<?> keyType) {
		for (Reasoner reasoner : REASONERS) {
			ResolvableType result = reasoner.assume(type, keyType);
			if (result != null) {
				return result;
			}
		}
		return type;
	}

	/**
	 * @return 是否需要废弃
	 */
	private static boolean handle(Context<?> context, int index) {

		// 获取目标
		Object target = context.targets.get(index);

		// 获取类型
		ResolvableType type = context.types.get(index);

		// 获取属性名
		Object path = context.paths.get(index);

		// 推理
		type = assume(type, path.getClass());
		// The assumed type is stored back so that setValue later writes with the same type, for
		// example creating a Map<String, Object> for an Object slot.
		context.types.set(index, type);

		// 寻找可用的访问器
		for (Entry<Class<?>, List<Accessor>> entry : ACCESSOR_MAP.entrySet()) {
			Class<?> key = entry.getKey();
			// Only accessors whose key class matches the path element are tried; within that group
			// the first one that supports the type and knows the property wins, and a null from
			// getType moves on to the next accessor.
			if (key.isInstance(path)) {
				for (Accessor accessor : entry.getValue()) {
					if (accessor.support(type)) {

						// 更新类型
						ResolvableType result = accessor.getType(type, path);
						if (result != null) {

							// 更新目标
							Object value;
							// A null parent still yields a type, so type queries and setValue work
							// on paths not yet built; the child value is then null as well.
							if (target == null) {
								value = null;
							} else {
								value = accessor.getValue(type, path, target);
							}

							// 推理
							result = define(result, value);

							// 保存
							context.targets.add(value);
							context.types.add(result);
							context.accessors.add(accessor);
							return false;
						}
					}
				}
			}
		}
		// True means no accessor could step into this level, which ends resolve with done set to
		// false.
		return true;
	}

	/**
	 * 处理上下文，根据给定的信息循环处理，每循环一次，多生成一个附加信息
	 * 
	 * @param target     值
	 * @param expression 当前的表达式
	 */
	private static <T> T resolve(ResolvableType type, Object target, String expression, Context<T> context) {

		type = define(type, target);

		// The root goes in before any path, so targets and types stay one entry longer than paths.
		context.targets.add(target);
		context.types.add(type);

		List<Object> paths = parse(expression);
		if (paths != null) {
			int size = paths.size();
			for (int i = 0; i < size; i++) {
				context.paths.add(paths.get(i));
				// handle reads entry i from paths, targets and types, all of which hold it by this
				// point.
				if (handle(context, i)) {
					return context.complete(false);
				}
			}
			return context.complete(true);
		}
		return context.complete(false);
	}

	public static boolean exists(ResolvableType type, Object target, String expression) {
		return resolve(type, target, expression, new Context<Boolean>() {

			@Override
			protected Boolean complete(boolean done) {
				return done;
			}

		});
	}

	public static Class<?> getClass(ResolvableType type, Object target, String expression) {
		return resolve(type, target, expression, new Context<Class<?>>() {

			@Override
			protected Class<?> complete(boolean done) {
				return done ? types.getLast().toClass() : null;
			}

		});
	}

	public static ResolvableType getType(ResolvableType type, Object target, String expression) {
		return resolve(type, target, expression, new Context<ResolvableType>() {

			@Override
			protected ResolvableType complete(boolean done) {
				return done ? types.getLast() : null;
			}

		});
	}

	public static TypeDescriptor getTypeDescriptor(ResolvableType type, Object target, String expression) {
		ResolvableType result = getType(type, target, expression);
		return result == null ? null : new TypeDescriptor(result, null, null);
	}

	public static Object getValue(ResolvableType type, Object target, String expression) {
		return resolve(type, target, expression, new Context<Object>() {

			@Override
			protected Object complete(boolean done) {
				return done ? targets.getLast() : null;
			}

		});
	}

	public static Object setValue(ResolvableType type, Object target, String expression, Object value) {
		return resolve(type, target, expression, new Context<Object>() {

			@Override
			protected Object complete(boolean done) {

				// 由内向外逐层回写
				if (done) {
					// Without done nothing is written, and the root target is returned as it was
					// given.
					int index = paths.size();
					// Slot paths.size() is the innermost level, which takes the new value; each
					// level then hands its possibly replaced child to its parent's accessor.
					targets.set(index, value);
					for (int i = index - 1; i >= 0; i--) {
						ResolvableType type = types.get(i);
						Object path = paths.get(i);
						Accessor accessor = accessors.get(i);
						Object parent = targets.get(i);
						Object child = targets.get(i + 1);
						// A null parent makes the accessor create one, which is how missing levels
						// get built; for example, "a[2]" on a bean holding a length-1 array makes
						// the array accessor return a new length-3 array, which the bean accessor
						// then stores into a.
						parent = accessor.setValue(type, path, parent, child);
						targets.set(i, parent);
					}
				}

				// 返回最外层实例
				return targets.getFirst();
			}

		});
	}

	/**
	 * 给定的键类型是否可用于访问该类型
	 */
	public static boolean isKeyType(ResolvableType type, Class<?> keyType) {
		// Unlike handle, this matches key classes with isAssignableFrom on a class and checks only
		// support, not whether any particular property exists.
		type = assume(type, keyType);
		for (Entry<Class<?>, List<Accessor>> entry : ACCESSOR_MAP.entrySet()) {
			Class<?> key = entry.getKey();
			if (key.isAssignableFrom(keyType)) {
				for (Accessor accessor : entry.getValue()) {
					if (accessor.support(type)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static Object initValue(ResolvableType type, Class<?> keyType) {
		type = assume(type, keyType);
		for (Entry<Class<?>, List<Accessor>> entry : ACCESSOR_MAP.entrySet()) {
			Class<?> key = entry.getKey();
			if (key.isAssignableFrom(keyType)) {
				for (Accessor accessor : entry.getValue()) {
					if (accessor.support(type)) {
						// Returns an empty instance from the first accessor that supports the
						// type; for example, an Object type with Integer keys is assumed to be
						// List<Object> and gets an empty list.
						return accessor.instance(type, 0);
					}
				}
			}
		}
		return null;
	}

	/**
	 * A new anonymous subclass is made for each resolve call, so these lists are never shared
	 * between calls.
	 */
	private static abstract class Context<T> {

		/**
		 * 目标实例<br />
		 * 处理完成后比路径数量多一个 <br />
		 * 在处理完成后，数组长度最后一位是期望值
		 */
		protected final List<Object> targets = new ArrayList<>();

		/**
		 * 每层的类型 <br />
		 * 处理完成后比路径数量多一个
		 */
		protected final List<ResolvableType> types = new ArrayList<>();

		/**
		 * 每层的路径
		 */
		protected final List<Object> paths = new ArrayList<>();

		/**
		 * 每层的访问器 <br />
		 * 值-1 和实例数量完全一致
		 */
		protected final List<Accessor> accessors = new ArrayList<>();

		/**
		 * Called once at the end of resolve with whether every path element was handled.
		 */
		protected abstract T complete(boolean done);

	}

}
