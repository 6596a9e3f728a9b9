package io.gitee.malbolge.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/*
CLASS：标注的类仅被编译器记录在class文件，并不保留到运行时（默认策略）
RUNTIME： 标注的类将保留在运行时
 */
@Component
@Documented                             // 存储到javadoc
@Target(ElementType.TYPE)               // 注解类型
@Retention(RetentionPolicy.CLASS)       // 注解生命周期
public @interface AutoImport {
}
