/*
 * Resolves every controller method argument from the servlet request through an HttpDataBinder,
 * then applies the required check and default values. Per-parameter metadata is built once into
 * ParamInfo and cached in a concurrent map keyed by MethodParameter. resolveArgument first binds
 * against the declared type. If that yields null, it retries with the compatible type and folds
 * the result back, then falls back to an empty instance or the default value. Binding errors
 * surface as MethodArgumentNotValidException, and missing required values as ApiResultException.
 */
package io.gitee.malbolge.servlet;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.bind.Complex;
import io.gitee.malbolge.bind.HttpDataBinder;
import io.gitee.malbolge.model.ApiResultException;
import io.gitee.malbolge.resolver.TypeResolver;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;

/**
 * 请求参数解析、参数校验；
 */
class HttpRequestHandler implements HandlerMethodArgumentResolver {

    /**
     * 方法参数与参数信息的映射；
     */
    private final Map<MethodParameter, ParamInfo> paramInfoMap = new ConcurrentHashMap<>(256);

    /**
     * 参数信息；
     */
    private static class ParamInfo {

        /**
         * 方法参数名称（RequestParam.name）；
         */
        private final String name;

        /**
         * 参数前缀，即表单域中的树形结构参数名称；
         */
        private final String prefix;

        /**
         * 参数类型（MethodParameter），用于Binder；
         */
        private final ResolvableType resolvableType;

        /**
         * 兼容类型（List、数组），与classType不一致才有值；
         */
        private final ResolvableType compatType;

        /**
         * 参数Class（MethodParameter），用于TypeConverter；
         */
        private final Class<?> classType;

        /**
         * 默认值（RequestParam.defaultValue）；
         */
        private final String defaultValue;

        /**
         * 是否必填（RequestParam.required）；
         */
        private final boolean required;

        /**
         * 实例化；
         *
         * @param parameter 参数元信息
         */
        public ParamInfo(MethodParameter parameter) {
            String name = parameter.getParameterName();
            // Fails fast when no parameter name can be discovered, since the name is the lookup
            // key for request values.
            Assert.notNull(name, "无法获取 {} 的方法 {} 的参数名", ClassUtil.getClass(parameter.getDeclaringClass()), parameter);
            ResolvableType resolvableType = ResolvableType.forMethodParameter(parameter);
            Class<?> classType = resolvableType.toClass();
            boolean simple = isSimpleType(classType);
            ResolvableType compatType = null;
            // Simple scalars get List<T> as the compatible type, e.g. an Integer parameter can be
            // rebound as List<Integer> and the first element taken.
            if (simple) {
                compatType = ResolvableType.forClassWithGenerics(List.class, resolvableType);
            } else if (resolvableType.isArray()) {
                ResolvableType type = resolvableType.getComponentType();
                if (isSimpleType(type.toClass())) {
                    compatType = type;
                }
            } else if (Collection.class.isAssignableFrom(classType)) {
                ResolvableType type = resolvableType.asCollection().getGeneric(0);
                if (isSimpleType(type.toClass())) {
                    compatType = type;
                }
            }
            String alias = "";
            boolean required = false;
            String defaultValue = "";
            RequestParam annotation = parameter.getParameterAnnotation(RequestParam.class);
            if (annotation != null) {
                alias = annotation.name();
                if (StrUtil.isNotBlank(alias)) {
                    name = alias;
                }
                required = annotation.required();
                // A default is kept only when compatType exists and the annotation declares an
                // explicit defaultValue rather than DEFAULT_NONE.
                if (compatType != null && !ValueConstants.DEFAULT_NONE.equals(annotation.defaultValue())) {
                    defaultValue = annotation.defaultValue();// 只有简单类型才支持默认值
                }
            }
            // Scalars, arrays and collections bind under the effective name. Complex objects use
            // only the explicit RequestParam name, which is empty when it is absent, not the Java
            // parameter name.
            String path = simple || classType.isArray() || Collection.class.isAssignableFrom(classType) ? name : alias;
            String prefix = Complex.normalize(path);
            // normalize returns null for a path it rejects, which aborts ParamInfo creation for
            // that parameter.
            Assert.notNull(prefix, "参数命名不规范：{}", path);
            // 包装赋值；
            this.name = name;
            this.prefix = prefix;
            this.resolvableType = resolvableType;
            this.compatType = compatType;
            this.classType = classType;
            this.defaultValue = defaultValue;
            this.required = required;
        }
    }

    @Override
    public boolean supportsParameter(@NonNull MethodParameter parameter) {
        // Claims every parameter, so no other argument resolver consulted after this one sees
        // them.
        return true;// 全部进入解析；
    }

    /**
     * 校验参数；
     */
    @Override
    public Object resolveArgument(@NonNull MethodParameter parameter, ModelAndViewContainer mavContainer, @NonNull NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        // The interface allows a null factory, but binding cannot proceed without one.
        Assert.notNull(binderFactory, "WebDataBinderFactory不能为空");
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        Assert.notNull(request, "无法获取HttpServletRequest");
        // 获取参数信息；
        ParamInfo info = paramInfoMap.computeIfAbsent(parameter, ParamInfo::new);
        // 创建数据绑定器；
        WebDataBinder webDataBinder = binderFactory.createBinder(webRequest, null, info.name, info.resolvableType);
        // The configured factory must yield HttpDataBinder; any other binder ends in the exception
        // below.
        if (webDataBinder instanceof HttpDataBinder binder) {
            // The prefix must be set before bind so request keys are matched under the parameter's
            // path.
            binder.init(info.prefix);
            // 执行数据绑定；
            Object result = this.bind(binder, request, info.resolvableType, parameter);
            if (result == null) {
                // Retry with the compatible type. For an Integer param bound as List [3, 5],
                // CollUtil.getFirst yields 3. For array or collection params, the single element
                // is placed by setValue at index "0" of the declared type.
                if (info.compatType != null) {// 按兼容类型重新绑定
                    result = this.bind(binder, request, info.compatType, parameter);
                    if (result != null) {
                        result = result instanceof List<?> list ? CollUtil.getFirst(list) : TypeResolver.setValue(info.resolvableType, null, "0", result);// index必须为"0"
                    }
                }
                // Complex, non-Object declared types with nothing bound get an empty instance, so
                // the handler receives a non-null object.
                if (result == null && info.compatType == null && info.classType != Object.class) {// 创建空内容变量
                    result = TypeResolver.initValue(info.resolvableType, String.class);
                } else if (VerifyUtil.isEmpty(result) && !"".equals(info.defaultValue)) {// 使用默认值
                    result = binder.convertIfNecessary(info.defaultValue, info.classType, parameter);
                }
            }
            // 校验；
            if (info.required && VerifyUtil.isEmpty(result)) {
                throw new ApiResultException(info.name);
            }
            if (result == null) {// 避免null转基础类型
                // Primitives cannot hold null: boolean falls back to false, other primitives fail
                // with a message naming the parameter.
                if (info.classType == boolean.class) {
                    result = false;
                } else if (info.classType.isPrimitive()) {
                    throw new RuntimeException(info.name + "被声明为基础类型，无法通过null转化，建议声明默认值或使用包装类型或标记为必填");
                }
            }
            return result;
        } else {
            throw new RuntimeException(ClassUtil.getClass(webDataBinder) + "转换为HttpDataBinder");
        }
    }

    /**
     * 绑定参数。
     */
    private Object bind(HttpDataBinder binder, HttpServletRequest request, ResolvableType type, MethodParameter parameter) throws Exception {
        // 执行数据绑定；
        binder.setTargetType(type);// 重新设置绑定类型
        // Binds request values against the target type just set, so the same binder serves both
        // the declared and the compatible pass.
        binder.bind(request);
        // 校验绑定结果；
        if (binder.getBindingResult().hasErrors()) {
            // MethodArgumentNotValidException is a BindException, so HttpResponseHandler turns it
            // into an ApiResult of joined messages.
            throw new MethodArgumentNotValidException(parameter, binder.getBindingResult());
        }
        // 获取Target；
        return binder.getResult();
    }

    /**
     * 是否为简单类型。
     */
    private static boolean isSimpleType(Class<?> type) {
        // MultipartFile counts as simple so uploads get the list fallback and default handling.
        return ClassUtils.isSimpleValueType(type) || type == MultipartFile.class;
    }
}
