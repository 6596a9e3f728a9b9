/*
 * Adapts Spring's ConfigurablePropertyAccessor to one target object of a known ResolvableType,
 * answering only for property paths under its prefix. Every path first goes through filter, which
 * strips the prefix or rejects the path. Reads then delegate to TypeResolver, while writes convert
 * the value with the inherited SimpleTypeConverter and store it through TypeResolver.setValue.
 * That call's result replaces target, so callers should read getTarget after binding. Batch writes
 * run in reverse name order and gather per-property failures into one
 * PropertyBatchUpdateException.
 */
package io.gitee.malbolge.bind;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.resolver.TypeResolver;
import io.gitee.malbolge.util.ThrowableUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.beans.BeansException;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.NotWritablePropertyException;
import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.beans.PropertyAccessException;
import org.springframework.beans.PropertyBatchUpdateException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.lang.NonNull;

/**
 * 属性访问器
 */
class TypeAccessor extends SimpleTypeConverter implements ConfigurablePropertyAccessor {
    @Getter
    private final String prefix;

    @Getter
    private final ResolvableType type;

    /**
     * Not final: each successful setPropertyValue reassigns it from TypeResolver.setValue's
     * return, so it may start null and be replaced later.
     */
    @Getter
    private Object target;

    public TypeAccessor(String prefix, ResolvableType type, Object target) {
        this.prefix = prefix;
        this.type = type;
        this.target = target;
    }

    /**
     * These four option methods, getters included, always throw, so any caller that sets or even
     * queries these options gets a RuntimeException.
     */
    @Override
    public void setExtractOldValueForEditor(boolean extractOldValueForEditor) {
        throw new RuntimeException("不支持extractOldValueForEditor");
    }

    @Override
    public boolean isExtractOldValueForEditor() {
        throw new RuntimeException("不支持extractOldValueForEditor");
    }

    @Override
    public void setAutoGrowNestedPaths(boolean autoGrowNestedPaths) {
        throw new RuntimeException("不支持autoGrowNestedPaths");
    }

    @Override
    public boolean isAutoGrowNestedPaths() {
        throw new RuntimeException("不支持autoGrowNestedPaths");
    }

    @Override
    public void setPropertyValue(@NonNull PropertyValue pv) throws BeansException {
        this.setPropertyValue(pv.getName(), pv.getValue());
    }

    @Override
    public void setPropertyValues(@NonNull Map<?, ?> map) throws BeansException {
        this.setPropertyValues(new MutablePropertyValues(map));
    }

    @Override
    public void setPropertyValues(@NonNull PropertyValues pvs) throws BeansException {
        this.setPropertyValues(pvs, false, false);
    }

    @Override
    public void setPropertyValues(@NonNull PropertyValues pvs, boolean ignoreUnknown) throws BeansException {
        this.setPropertyValues(pvs, ignoreUnknown, false);
    }

    @Override
    public void setPropertyValues(@NonNull PropertyValues pvs, boolean ignoreUnknown, boolean ignoreInvalid) throws BeansException {
        // Stays null until the first collected failure, so null after the loop means every value
        // was written or ignored.
        List<PropertyAccessException> propertyAccessExceptions = null;
        List<PropertyValue> propertyValues = new ArrayList<>();
        if (pvs instanceof MutablePropertyValues mpvs) {
            propertyValues.addAll(mpvs.getPropertyValueList());
        } else {
            propertyValues.addAll(List.of(pvs.getPropertyValues()));
        }
        // Sorting descending by name puts longer paths before their parent; for "a", "a.b" and
        // "a[0]" the order becomes "a[0]", "a.b", "a", since '[' sorts after '.'.
        propertyValues.sort(Comparator.comparing(PropertyValue::getName).reversed());
        for (PropertyValue pv : propertyValues) {
            try {
                this.setPropertyValue(pv);
            } catch (NotWritablePropertyException ex) {
                if (!ignoreUnknown) {
                    throw ex;
                }
                // Otherwise, just ignore it and continue...
            } catch (NullValueInNestedPathException ex) {
                if (!ignoreInvalid) {
                    throw ex;
                }
                // Otherwise, just ignore it and continue...
            } catch (PropertyAccessException ex) {
                if (propertyAccessExceptions == null) {
                    propertyAccessExceptions = new ArrayList<>();
                }
                propertyAccessExceptions.add(ex);
            }
        }
        // If we encountered individual exceptions, throw the composite exception.
        if (propertyAccessExceptions != null) {
            PropertyAccessException[] paeArray = propertyAccessExceptions.toArray(new PropertyAccessException[0]);
            throw new PropertyBatchUpdateException(paeArray);
        }
    }

    /**
     * Maps an incoming path to one relative to prefix, or returns null when this accessor does not
     * handle it. A null type rejects every path, and a blank prefix passes paths unchanged. With
     * prefix "user", "user" becomes "", "user.name" becomes "name", "user[0]" becomes "[0]", and
     * "username" gives null because no separator follows.
     */
    private String filter(String expression) {
        if (type == null) {
            return null;
        }
        if (StrUtil.isBlank(prefix)) {
            return expression;
        }
        if (prefix.equals(expression)) {
            return "";
        }
        if (expression.startsWith(prefix + ".")) {
            return expression.substring(prefix.length() + 1);
        }
        if (expression.startsWith(prefix + "[")) {
            return expression.substring(prefix.length());
        }
        return null;
    }

    /**
     * Readable and writable use the same existence check, so a resolvable path counts as both.
     */
    @Override
    public boolean isReadableProperty(@NonNull String expression) {
        expression = filter(expression);
        if (expression == null) {
            return false;
        }
        return TypeResolver.exists(type, target, expression);
    }

    @Override
    public boolean isWritableProperty(@NonNull String expression) {
        expression = filter(expression);
        if (expression == null) {
            return false;
        }
        return TypeResolver.exists(type, target, expression);
    }

    /**
     * Paths outside the prefix give null here instead of an exception.
     */
    @Override
    public Class<?> getPropertyType(@NonNull String expression) {
        expression = filter(expression);
        if (expression == null) {
            return null;
        }
        return TypeResolver.getClass(type, target, expression);
    }

    @Override
    public TypeDescriptor getPropertyTypeDescriptor(@NonNull String expression) throws BeansException {
        expression = filter(expression);
        if (expression == null) {
            return null;
        }
        return TypeResolver.getTypeDescriptor(type, target, expression);
    }

    @Override
    public Object getPropertyValue(@NonNull String expression) throws BeansException {
        expression = filter(expression);
        if (expression == null) {
            return null;
        }
        return TypeResolver.getValue(type, target, expression);
    }

    @Override
    public void setPropertyValue(@NonNull String expression, Object value) throws BeansException {
        // The unfiltered path is kept so error messages and BindException name the path the caller
        // used.
        String origin = expression;
        expression = filter(expression);
        if (expression == null) {
            return;
        }
        // A null descriptor means the path cannot be resolved, and the write is skipped without
        // error.
        TypeDescriptor typeDescriptor = TypeResolver.getTypeDescriptor(type, target, expression);
        if (typeDescriptor != null) {
            ResolvableType propertyType = typeDescriptor.getResolvableType();
            // The empty-map and empty-list markers are not converted; when the property's key type
            // checks as String or Integer respectively, TypeResolver.initValue supplies a fresh
            // value instead.
            if (Complex.EMPTY_MAP.equals(value) && TypeResolver.isKeyType(propertyType, String.class)) {
                value = TypeResolver.initValue(propertyType, String.class);
            } else if (Complex.EMPTY_LIST.equals(value) && TypeResolver.isKeyType(propertyType, Integer.class)) {
                value = TypeResolver.initValue(propertyType, Integer.class);
            } else {
                try {
                    // Passing the descriptor lets conversion see the property's generic type, not
                    // just its raw class.
                    value = this.convertIfNecessary(value, typeDescriptor.getType(), typeDescriptor);
                } catch (TypeMismatchException exception) {
                    // The mismatch is rethrown as BindException carrying the original path, the
                    // value and its class, the accessor type and the root cause's message.
                    Throwable cause = ThrowableUtil.getRootCause(exception);
                    throw new BindException(origin, "无法将" + value + "(" + ClassUtil.getClass(value) + ")转化为" + type + "的" + origin + "(" + propertyType + "),因为：" + cause.getMessage(), cause);
                }
            }
            // The returned object becomes the new target, so a write can replace the whole target
            // and not only one of its fields.
            target = TypeResolver.setValue(type, target, expression, value);
        }
    }
}
