/*
 * Gets the SerializedLambda behind a serializable lambda or method reference by reflectively
 * calling its writeReplace method, and from it derives a bean field name or the class the
 * reference points into. Results are cached in a weak map keyed by the lambda's runtime class, so
 * later calls with instances of that class skip the reflective call.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.WeakConcurrentMap;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.io.Serializable;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.SerializedLambda;

class Lambda {

    private static final WeakConcurrentMap<Class<?>, SerializedLambda> cache = new WeakConcurrentMap<>();

    private static SerializedLambda cache(Serializable lambda) {
        return cache.computeIfAbsent(lambda.getClass(), type -> get(lambda));
    }

    static SerializedLambda get(Serializable lambda) {
        return (SerializedLambda) ReflectUtil.invoke(lambda, "writeReplace");
    }

    static String fieldName(Serializable lambda) {
        // 获取Lambda表达式对应的SerializedLambda对象
        final var each = cache(lambda);
        return fieldName(each);
    }

    static String fieldName(SerializedLambda each) {
        // 获取Lambda表达式对应的方法名
        final var method = each.getImplMethodName();

        // 使用BeanUtil工具类，将方法名转换为对应的字段名
        return BeanUtil.getFieldName(method);
    }

    static <T> Class<T> realClass(Serializable lambda) {
        // 缓存
        final var each = cache(lambda);

        // 获取方法引用的类型
        final var kind = each.getImplMethodKind();
        // Only instance and static method references pass. The class name is the text between the
        // leading "(L" of the instantiated method type and its first ';', which is the first
        // parameter's type, e.g. Foo for Foo::getName.
        Assert.isTrue(kind == MethodHandleInfo.REF_invokeVirtual || kind == MethodHandleInfo.REF_invokeStatic, "不是有效的方法引用");

        // 获取方法引用所属类的名称
        final var type = each.getInstantiatedMethodType();

        // 通过类名加载类
        return ClassUtil.loadClass(StrUtil.sub(type, 2, StrUtil.indexOf(type, ';')));
    }

}
