/*
 * Adds type handlers for JsonNode and the java.time date, time and date-time types to the
 * FlexConfiguration passed in. It also registers UUIDv7KeyGenerator under the key-generator name
 * uuid.
 */
package io.gitee.malbolge.orm;

import com.mybatisflex.core.keygen.KeyGeneratorFactory;
import com.mybatisflex.core.mybatis.FlexConfiguration;
import com.mybatisflex.spring.boot.ConfigurationCustomizer;

import io.gitee.malbolge.annotation.AutoImport;

import org.apache.ibatis.type.LocalDateTimeTypeHandler;
import org.apache.ibatis.type.LocalDateTypeHandler;
import org.apache.ibatis.type.LocalTimeTypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;

@AutoImport
@SuppressWarnings("NullableProblems")
public class MyBatisFlexCustomizer implements ConfigurationCustomizer {

    @Override
    public void customize(FlexConfiguration configuration) {
        TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
        // Handlers are registered by instance, so the registry takes each handler's Java type from
        // its generic type.
        registry.register(new JsonNodeTypeHandler());
        registry.register(new LocalDateTimeTypeHandler());
        registry.register(new LocalTimeTypeHandler());
        registry.register(new LocalDateTypeHandler());
        KeyGeneratorFactory.register("uuid", new UUIDv7KeyGenerator());
    }

}
