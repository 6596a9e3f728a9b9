/*
 * Extends Spring Boot configuration binding so that a collection or array property annotated with
 * @ReverseMapping is filled from configuration entries that point back at it. For such properties
 * the wrapping handler's onStart throws Interrupt, and the binder reports that exception through
 * onFailure. onFailure binds the property as an ordinary list, then scans iterable property
 * sources for keys shaped parent.prefix.KEY.kind whose value equals match. Each hit binds
 * parent.prefix.KEY as one item and writes the converted KEY into the item's key field, and the
 * items are returned deduplicated by key. All other callbacks delegate unchanged.
 */
package io.gitee.malbolge.bind;

import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoImport;
import io.gitee.malbolge.annotation.ReverseMapping;
import io.gitee.malbolge.resolver.TypeResolver;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.boot.context.properties.ConfigurationPropertiesBindHandlerAdvisor;
import org.springframework.boot.context.properties.bind.BindContext;
import org.springframework.boot.context.properties.bind.BindHandler;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.IterableConfigurationPropertySource;
import org.springframework.core.ResolvableType;

/**
 * 使 @ReverseMapping 生效
 */
@AutoImport
class ReverseMappingBindHandlerAdvisor implements ConfigurationPropertiesBindHandlerAdvisor {

    private static final ResolvableType COLLECTION_TYPE = ResolvableType.forClass(Collection.class);

    /**
     * Thrown from onStart only to divert an annotated property into onFailure, where it is
     * recognized by type.
     */
    private static class Interrupt extends RuntimeException {
    }

    @Override
    public BindHandler apply(BindHandler handler) {
        return new BindHandler() {
            @Override
            public <T> Bindable<T> onStart(ConfigurationPropertyName name, Bindable<T> target, BindContext context) {
                if (target.getAnnotation(ReverseMapping.class) != null) {
                    throw new Interrupt();
                }
                return handler.onStart(name, target, context);
            }

            @Override
            public Object onSuccess(ConfigurationPropertyName name, Bindable<?> target, BindContext context, Object result) {
                return handler.onSuccess(name, target, context, result);
            }

            @Override
            public Object onCreate(ConfigurationPropertyName name, Bindable<?> target, BindContext context, Object result) {
                return handler.onCreate(name, target, context, result);
            }

            @Override
            public Object onFailure(ConfigurationPropertyName name, Bindable<?> target, BindContext context, Exception error) throws Exception {
                if (error instanceof Interrupt) {
                    ResolvableType type = target.getType();
                    ResolvableType itemType;

                    // The element type comes from the array component or from the first collection
                    // generic; any other property type is rejected.
                    boolean isArray = type.isArray();
                    if (isArray) {
                        itemType = type.getComponentType();
                    } else if (COLLECTION_TYPE.isAssignableFrom(type)) {
                        itemType = type.asCollection().getGeneric(0);
                    } else {
                        throw new RuntimeException(name + "属性不支持 @ReverseMapping");
                    }

                    Supplier supplier = target.getValue();
                    // Binds as a List of the element type with the same supplier, annotations,
                    // bind method and restrictions. The wrapped handler is passed rather than this
                    // one, so onStart does not interrupt this bind again.
                    Bindable<ArrayList<?>> bindable = Bindable.of(ResolvableType.forClassWithGenerics(List.class, itemType));
                    bindable = bindable.withSuppliedValue(supplier);
                    bindable = bindable.withAnnotations(target.getAnnotations());
                    bindable = bindable.withBindMethod(target.getBindMethod());
                    //添加已经解析的限制属性
                    bindable = bindable.withBindRestrictions(Stream.of(Bindable.BindRestriction.values())
                            .filter(target::hasBindRestriction)
                            .toArray(Bindable.BindRestriction[]::new));
                    BindResult<ArrayList<?>> result = context.getBinder().bind(name, bindable, handler);

                    //绑定的值取不到就用默认值
                    ArrayList<?> list = result.orElseGet(() -> {
                        ArrayList data = new ArrayList<>();
                        Object suppliedValue = supplier == null ? null : supplier.get();
                        if (suppliedValue != null) {
                            data.addAll(isArray ? Arrays.asList(((Object[]) suppliedValue)) : ((Collection) suppliedValue));
                        }
                        return data;
                    });

                    // Items are keyed by their key field, so a later item with an equal key
                    // replaces an earlier one, whether existing or mapped.
                    HashMap<Object, Object> map = new HashMap<>();
                    ReverseMapping reverseMapping = target.getAnnotation(ReverseMapping.class);
                    String keyField = reverseMapping.key();
                    //初始化为已存在值
                    for (Object item : list) {
                        Object key = TypeResolver.getValue(itemType, item, keyField);
                        map.put(key, item);
                    }

                    // For property app.users.roles with prefix accounts and kind role, prefix is
                    // app.users.accounts (3 elements), keySize is 4 and size is 5.
                    // app.users.accounts.alice.role therefore qualifies, and match defaults to the
                    // last element, roles.
                    ConfigurationPropertyName prefix = name.getParent().append(reverseMapping.prefix());
                    ConfigurationPropertyName kind = ConfigurationPropertyName.of(reverseMapping.kind());
                    int prefixSize = prefix.getNumberOfElements();
                    int keySize = prefixSize + 1;
                    int size = keySize + kind.getNumberOfElements();
                    String match = StrUtil.blankToDefault(reverseMapping.match(), name.getLastElement(ConfigurationPropertyName.Form.ORIGINAL));

                    Bindable<Object> bindType = Bindable.of(itemType);
                    // The converter is fetched from the bind context by reflection, and keyType is
                    // the declared type of the key field, used to convert the name segment.
                    Object converter = ReflectUtil.invoke(context, "getConverter");
                    ResolvableType keyType = TypeResolver.getType(itemType, null, keyField);

                    for (ConfigurationPropertySource source : context.getSources()) {
                        if (source instanceof IterableConfigurationPropertySource iterable) {
                            for (ConfigurationPropertyName property : iterable) {
                                // Only properties exactly at prefix.KEY.kind qualify, and only
                                // iterable sources can be enumerated.
                                if (prefix.isAncestorOf(property) && property.getNumberOfElements() == size) {
                                    if (kind.equals(property.subName(keySize))) {
                                        String value = StrUtil.toStringOrNull(source.getConfigurationProperty(property).getValue());
                                        //值与 match 相同时加入映射
                                        if (ObjUtil.equals(match, value)) {
                                            // The KEY segment in original form, such as alice,
                                            // before conversion to keyType.
                                            Object key = property.getElement(prefixSize, ConfigurationPropertyName.Form.ORIGINAL);
                                            Object item;
                                            //取前缀重新做绑定
                                            if (StrUtil.isBlank(keyField)) {
                                                item = null;
                                            } else {
                                                item = context.getBinder().bindOrCreate(property.chop(keySize), bindType, this);
                                            }
                                            key = ReflectUtil.invoke(converter, "convert", key, keyType, new Annotation[0]);
                                            item = TypeResolver.setValue(itemType, item, keyField, key);
                                            map.put(key, item);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // HashMap values carry no particular order.
                    return map.values();
                }
                return handler.onFailure(name, target, context, error);
            }

            @Override
            public void onFinish(ConfigurationPropertyName name, Bindable<?> target, BindContext context, Object result) throws Exception {
                handler.onFinish(name, target, context, result);
            }
        };
    }
}
