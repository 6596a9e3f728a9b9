/*
 * Runtime field annotation with four string attributes, all empty by default, which code reads by
 * reflection on the annotated field.
 */
package io.gitee.malbolge.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
CLASS：标注的类仅被编译器记录在class文件，并不保留到运行时（默认策略）
RUNTIME： 标注的类将保留在运行时
SOURCE： 标注的类仅由编译器保留，用于指导编译
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ReverseMapping {

    String prefix() default "";

    String key() default "";
    String kind() default "";
    String match() default "";
}
