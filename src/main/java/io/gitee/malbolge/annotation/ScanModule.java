/*
 * Meta-annotation that makes any type carrying it a Spring component. It also adds component
 * scanning and MyBatis mapper scanning, limited to interfaces extending the MyBatis-Flex
 * BaseMapper.
 */
package io.gitee.malbolge.annotation;

import com.mybatisflex.core.BaseMapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
@ComponentScan
@MapperScan(markerInterface = BaseMapper.class)
public @interface ScanModule {
}
