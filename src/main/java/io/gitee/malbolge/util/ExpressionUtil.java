/*
 * Parses SpEL expressions and templates, optionally through soft-reference caches, and builds
 * evaluation contexts. In these contexts Map keys read and write like properties. bindStaticMethod
 * stores each public static method of a class as a context variable named after it, and groups
 * same-named overloads in an OverloadMethodSet. The OverloadMethodResolver added by newContext
 * later picks among those variables by argument types. Only contexts built by newContext resolve a
 * plain call such as max(1, 2) against the bound methods.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.ReferenceConcurrentMap;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReferenceUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.MethodExecutor;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.ParserContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.SpelCompilerMode;
import org.springframework.expression.spel.SpelParserConfiguration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.ReflectiveMethodExecutor;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.lang.NonNull;

public interface ExpressionUtil {

    /**
     * Holds private shared state, since fields declared directly in an interface are implicitly
     * public.
     */
    class $ {

        /**
         * One parser shared by all callers. IMMEDIATE compiler mode has SpEL compile eligible
         * expressions to bytecode early.
         */
        private static final ExpressionParser parser = new SpelExpressionParser(new SpelParserConfiguration(SpelCompilerMode.IMMEDIATE, null));

        // 根据表达式字符串存储表达式对象，且不影响GC
        private static final Map<String, Expression> expressionCache
            = new ReferenceConcurrentMap(new ConcurrentHashMap<>(), ReferenceUtil.ReferenceType.SOFT);
        /**
         * Kept apart from expressionCache because the same string parses differently as a
         * template, where only #{...} parts are evaluated. Entries cleared under memory pressure
         * are parsed again on the next request.
         */
        private static final Map<String, Expression> templateCache
            = new ReferenceConcurrentMap(new ConcurrentHashMap<>(), ReferenceUtil.ReferenceType.SOFT);

        /**
         * Property accessor registered only for Map targets, so that name reads map.get(name) and
         * name = v calls map.put(name, v).
         */
        static class MapPropertyAccessor implements PropertyAccessor {
            private static final Class<?>[] SUPPORTED_CLASSES = new Class<?>[]{ Map.class };
            @Override
            public Class<?>[] getSpecificTargetClasses() {
                return SUPPORTED_CLASSES;
            }
            @Override
            public boolean canRead(@NonNull EvaluationContext context, Object target, @NonNull String name) {
                // Always true, so a missing key yields null instead of an evaluation error.
                return true;
            }
            @Override
            public @NonNull TypedValue read(@NonNull EvaluationContext context, Object target, @NonNull String name) {
                // Fails with a message naming the target's class if a non-Map target ever reaches
                // this accessor.
                Assert.isTrue(target instanceof Map, "目标不是Map：{} {}", ClassUtil.getClass(target), target);
                Map map = (Map)target;
                Object value = map.get(name);
                // A stored null and an absent key both come back as TypedValue.NULL.
                return value == null ? TypedValue.NULL : new TypedValue(value);
            }
            @Override
            public boolean canWrite(@NonNull EvaluationContext context, Object target, @NonNull String name) {
                return true;
            }
            /**
             * Any assignment is accepted and stored under the property name, overwriting an
             * earlier value.
             */
            @Override
            public void write(@NonNull EvaluationContext context, Object target, @NonNull String name, Object newValue) {
                Assert.isTrue(target instanceof Map, "目标不是Map：{} {}", ClassUtil.getClass(target), target);
                Map map = (Map)target;
                map.put(name, newValue);
            }
        }

        /**
         * Resolves a call by its name against a context variable holding a Method or an
         * OverloadMethodSet, ignoring the target object. Returning null lets the other resolvers
         * try.
         */
        static class OverloadMethodResolver implements MethodResolver {
            @Override
            public MethodExecutor resolve(@NonNull EvaluationContext context, @NonNull Object targetObject, @NonNull String name, @NonNull List<TypeDescriptor> argumentTypes) {
                Object variable = context.lookupVariable(name);
                // Any other variable value, or no variable at all, gives no candidates.
                Collection<Method> methods = variable instanceof Method method
                    ? List.of(method) : variable instanceof OverloadMethodSet set
                    ? set : List.of();
                // A candidate needs exactly as many parameters as there are arguments, and each
                // argument type must be assignable to its parameter. The first match in the
                // collection is used.
                Method result = methods.stream().filter(method -> {
                    int count = method.getParameterCount();
                    return count == argumentTypes.size() && IntStream
                        .range(0, count)
                        .allMatch(index -> {
                            TypeDescriptor target = new TypeDescriptor(new MethodParameter(method, index));
                            TypeDescriptor current = argumentTypes.get(index);
                            // A null descriptor, as SpEL gives for a null argument, matches any
                            // parameter type.
                            return current == null || current.isAssignableTo(target);
                        });
                }).findFirst().orElse(null);
                if (result == null) {
                    return null;
                }
                return new ReflectiveMethodExecutor(result);
            }
        }

        /**
         * Distinct type that lets the resolver and bindStaticMethod tell a group of same-named
         * overloads from any other Set stored as a variable.
         */
        static class OverloadMethodSet extends HashSet<Method> {}
    }

    /**
     * Parses without caching, creating a new Expression on each call.
     */
    static Expression parseExpression(String expression) {
        return $.parser.parseExpression(expression);
    }

    /**
     * Treats the text as a template: literal text with #{...} parts evaluated, e.g. Hi #{name}.
     */
    static Expression parseTemplate(String expression) {
        return $.parser.parseExpression(expression, ParserContext.TEMPLATE_EXPRESSION);
    }

    /**
     * Returns the cached Expression for an identical string while the soft cache still holds it.
     * Parse errors propagate to the caller.
     */
    static Expression parseExpressionWithCache(String expression) {
        return $.expressionCache.computeIfAbsent(expression, ExpressionUtil::parseExpression);
    }

    static Expression parseTemplateWithCache(String expression) {
        return $.templateCache.computeIfAbsent(expression, ExpressionUtil::parseTemplate);
    }

    /**
     * root is the object that unqualified names and method calls are resolved against.
     */
    static EvaluationContext newContext(Object root) {
        StandardEvaluationContext context = new StandardEvaluationContext(root);
        context.addPropertyAccessor(new $.MapPropertyAccessor());
        context.addMethodResolver(new $.OverloadMethodResolver());
        return context;
    }

    /**
     * Binds each public static method of type, inherited ones included, under its own name.
     * Binding several classes into one context merges their overloads. Example: the max overloads
     * of java.lang.Math all end up in one OverloadMethodSet named max.
     */
    static void bindStaticMethod(EvaluationContext context, Class<?> type) {
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                String name = method.getName();
                Object value = context.lookupVariable(name);
                // The null case is required, because a pattern switch without it throws
                // NullPointerException for an unbound name.
                switch (value) {
                    case null -> context.setVariable(name, method);
                    // The same Method bound again, for example when one class is bound twice,
                    // leaves the variable unchanged.
                    case Method item -> {
                        if (!item.equals(method)) {
                            // Different parameter types turn the single Method into a set holding
                            // both. Identical types, such as equal signatures from two classes,
                            // cannot be told apart at call time and are rejected.
                            if (coexist(method, item)) {
                                $.OverloadMethodSet set = new $.OverloadMethodSet();
                                set.add(method);
                                set.add(item);
                                context.setVariable(name, set);
                            } else {
                                throw new RuntimeException("不可共存的方法：" + item + "、" + method);
                            }
                        }
                    }
                    // Adds the method unless a different member has the same parameter types. An
                    // equal member is added too, and the set ignores it.
                    case $.OverloadMethodSet set -> {
                        // 不可共存的方法
                        Method repeat = set.stream().filter(item -> !item.equals(method) && !coexist(item, method)).findAny().orElse(null);
                        if (repeat == null) {
                            set.add(method);
                        } else {
                            throw new RuntimeException("不可共存的方法：" + repeat + "、" + method);
                        }
                    }
                    // A name already held by an ordinary variable is never overwritten.
                    default -> {
                        throw new RuntimeException("上下文中已存在" + name + ":" + ClassUtil.getClass(value));
                    }
                }
            }
        }
    }

    /**
     * True when the parameter types differ; the count comparison only shortcuts the array
     * comparison.
     */
    private static boolean coexist(Method method0, Method method1) {
        return method0.getParameterCount() != method1.getParameterCount()
            || !Arrays.equals(method0.getParameterTypes(), method1.getParameterTypes());
    }
}
