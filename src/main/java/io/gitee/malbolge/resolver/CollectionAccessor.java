/*
 * Reads and writes collection elements by integer position, using direct indexing for lists and
 * iteration order for other collections. Writes pad with nulls to reach the position, and a null
 * target is replaced by a new collection of the declared class.
 */
package io.gitee.malbolge.resolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.core.CollectionFactory;
import org.springframework.core.ResolvableType;

/**
 * 集合访问器
 *
 */
class CollectionAccessor implements Accessor<Integer> {

	/**
	 * 集合类型
	 */
	private static final ResolvableType COLLECTION_TYPE = ResolvableType.forClass(Collection.class);

	@Override
	public boolean support(ResolvableType type) {
		return COLLECTION_TYPE.isAssignableFrom(type);
	}

	@Override
	public ResolvableType getType(ResolvableType type, Integer property) {
		return type.asCollection().getGeneric(0);
	}

	@Override
	public Object getValue(ResolvableType type, Integer property, Object target) {
		if (target instanceof List<?> list) {
			return property < list.size() ? list.get(property) : null;
		} else {
			// For a non-list collection the position counts along the iterator, so which element
			// it reaches depends on that collection's iteration order.
			Collection<?> collection = (Collection<?>) target;
			int i = 0;
			for (Object item : collection) {
				if (i == property) {
					return item;
				}
				i++;
			}
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object setValue(ResolvableType type, Integer property, Object target, Object value) {
		if (null == target) {
			target = instance(type, property + 1);
		}
		if (target instanceof List<?> l) {
			List<Object> list = (List<Object>) l;
			int size = list.size();
			// Pads with null until the list has property + 1 elements, so set never goes out of
			// range; for example, size 1 and property 3 adds three nulls.
			for (int i = size; i <= property; i++) {
				list.add(null);
			}
			list.set(property, value);
		} else {
			// For other collections, the element at the position and all after it are removed and
			// the later ones are kept in other; then nulls pad up to the position, value is added,
			// and the kept tail is appended again. For a, b, c with property 1, b and c are
			// removed, c is kept, then value and c are added.
			Collection<Object> collection = (Collection<Object>) target;
			List<Object> other = new ArrayList<>();
			int size = 0;
			for (Iterator<Object> iterator = collection.iterator(); iterator.hasNext();) {
				Object item = iterator.next();
				if (size >= property) {
					iterator.remove();
				}
				if (size > property) {
					other.add(item);
				}
				size++;
			}
			for (int i = size; i < property; i++) {
				collection.add(null);
			}
			collection.add(value);
			collection.addAll(other);
		}
		return target;
	}

	@Override
	public Object instance(ResolvableType type, int size) {
		// CollectionFactory picks a concrete collection for the declared class, for example an
		// ArrayList for List, with size as the initial capacity.
		Class<?> elementType = type.asCollection().getGeneric(0).toClass();
		return CollectionFactory.createCollection(type.toClass(), elementType, size);
	}

}
