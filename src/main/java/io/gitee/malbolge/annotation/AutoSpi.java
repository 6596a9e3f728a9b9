/*
 * Repeatable runtime type annotation that pairs a class with an optional name. Reflection can read
 * it directly or through Group when a type carries several.
 */
package io.gitee.malbolge.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
CLASS：标注的类仅被编译器记录在class文件，并不保留到运行时（默认策略）
RUNTIME： 标注的类将保留在运行时
 */
@Documented                             // 存储到javadoc
@Repeatable(AutoSpi.Group.class)        // 可重复注解
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoSpi {

    Class<?> value();
    String name() default "";

    /**
     * Container that the compiler emits when AutoSpi appears more than once on one type.
     */
    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Group {
        AutoSpi[] value();
    }
}
