/*
 * Holds one application-wide Jackson ObjectMapper and offers static helpers to convert, read and
 * write JSON, plus JSON Schema and JSONata support. The nested Spring-built class $ receives the
 * mapper once. It derives a copy that drops null properties and a schema factory that parses
 * schemas with the same mapper, and stores all three in static fields. get(), nonNull() and
 * jsonSchemaFactory() read those fields and fail an assertion until $ has stored a mapper.
 * Compiled JSONata expressions are cached by their text.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.ReferenceConcurrentMap;
import cn.hutool.core.util.ReferenceUtil;

import com.dashjoin.jsonata.Jsonata;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;
import com.networknt.schema.JsonMetaSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.serialization.JsonNodeReader;

import io.gitee.malbolge.annotation.AutoImport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

// ==========================================
// Jackson JSON 处理工具类
// ==========================================

public interface JsonUtil {

    /**
     * Reusable generic targets for convert and read, since a Class literal cannot carry type
     * arguments; for example read(text, mso) yields a Map<String, Object> rather than a raw Map.
     */
    TypeReference<Map<String, Object>> mso = new TypeReference<>() {
    };
    TypeReference<Map<String, String>> mss = new TypeReference<>() {
    };

    TypeReference<List<String>> ls = new TypeReference<>() {
    };
    TypeReference<List<Map<String, Object>>> lmso = new TypeReference<>() {
    };
    TypeReference<List<Map<String, String>>> lmss = new TypeReference<>() {
    };

    /**
     * Its constructor is the only place that fills the static fields read by get(), nonNull() and
     * jsonSchemaFactory().
     */
    @ConditionalOnClass({ObjectMapper.class})
    @AutoImport
    class $ {

        // Soft references let the collector drop compiled expressions under memory pressure, after
        // which jsonataWithCache compiles them again on next use.
        private final static Map<String, Jsonata> jsonataCache = new ReferenceConcurrentMap<>(
                new ConcurrentHashMap<>(),
                ReferenceUtil.ReferenceType.SOFT
        );

        private static ObjectMapper objectMapper;
        private static ObjectMapper nonNullMapper;
        private static JsonSchemaFactory jsonSchemaFactory;

        $(ObjectProvider<ObjectMapper> provider) {
            // Rejects a second construction once a mapper is stored; if the first provider had
            // none, the field stays null and a later construction is still accepted.
            Assert.isNull(objectMapper, "jsonUtil不可重复初始化");
            objectMapper = provider.getIfAvailable();
            // With no mapper all three fields stay null and every helper fails its assertion. The
            // non-null copy is taken here, so settings added to objectMapper afterwards do not
            // reach nonNullMapper. The schema factory defaults to draft 2020-12 and also accepts
            // 2019-09, 7, 6 and 4.
            if (objectMapper != null) {
                // 构造非空序列化配置
                nonNullMapper = objectMapper.copy()
                        .setSerializationInclusion(JsonInclude.Include.NON_NULL);
                // 初始化校验工厂
                jsonSchemaFactory = JsonSchemaFactory.builder()
                        .defaultMetaSchemaIri("https://json-schema.org/draft/2020-12/schema")
                        .metaSchema(JsonMetaSchema.getV202012())
                        .metaSchema(JsonMetaSchema.getV201909())
                        .metaSchema(JsonMetaSchema.getV7())
                        .metaSchema(JsonMetaSchema.getV6())
                        .metaSchema(JsonMetaSchema.getV4())
                        .jsonNodeReader(
                                JsonNodeReader.builder().jsonMapper(objectMapper).build()
                        ).build();
            }
        }

    }

    /**
     * 初始化
     */
    static void initialize(ObjectMapper mapper) {
        // 注册模块
        SimpleModule module = new SimpleModule();
        // 注册 LocalDateTime 序列化器/反序列化器
        module.addDeserializer(LocalTime.class, new LocalTimeDeserializer(DatePattern.NORM_TIME_FORMATTER));
        // The module uses Hutool's normalized formatters for java.time types, and setDateFormat
        // below covers java.util.Date. It mutates the given mapper, so if that mapper is the one
        // handed to $, this must run before $ copies it for nonNullMapper to inherit it.
        module.addDeserializer(LocalDate.class, new LocalDateDeserializer(DatePattern.NORM_DATE_FORMATTER));
        module.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DatePattern.NORM_DATETIME_FORMATTER));
        module.addSerializer(LocalTime.class, new LocalTimeSerializer(DatePattern.NORM_TIME_FORMATTER));
        module.addSerializer(LocalDate.class, new LocalDateSerializer(DatePattern.NORM_DATE_FORMATTER));
        module.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DatePattern.NORM_DATETIME_FORMATTER));
        // 注册模块
        mapper.registerModules(module);
        // 设置日期格式
        mapper.setDateFormat(new SimpleDateFormat(DatePattern.NORM_DATETIME_PATTERN));
    }

    /**
     * Reads the static field on every call; Hutool's Assert throws IllegalArgumentException when
     * nothing is stored.
     */
    static ObjectMapper get() {
        var objectMapper = $.objectMapper;
        Assert.notNull(objectMapper, "未找到可用的jackson");
        return objectMapper;
    }

    /**
     * Same guard as get(), but returns the copy that leaves out null-valued properties.
     */
    static ObjectMapper nonNull() {
        var objectMapper = $.nonNullMapper;
        Assert.notNull(objectMapper, "未找到可用的jackson");
        return objectMapper;
    }

    static JsonSchemaFactory jsonSchemaFactory() {
        JsonSchemaFactory jsonSchemaFactory = $.jsonSchemaFactory;
        Assert.notNull(jsonSchemaFactory, "未找到可用的jackson");
        return jsonSchemaFactory;
    }

    /**
     * Treats Java null, a JSON null literal and a missing node, as JsonNode.path returns for an
     * absent field, all as invalid.
     */
    static boolean isInvalid(JsonNode value) {
        return value == null || value.isNull() || value.isMissingNode();
    }

    /**
     * <pre>{@code
     * Admin admin = Admin.builder().id(1L).build();
     *
     * self.createObjectNode()
     *     .put("id", admin.getId())
     *     .putPOJO("user", admin)
     *     .putIfAbsent("age", IntNode.valueOf(10))
     *     .set(
     *               "pets",
     *               self.createArrayNode()
     *                       .add("dog")
     *                       .add("cat")
     *                       .add("bird")
     *       )
     * }</pre>
     */
    static ObjectNode createObjectNode() {
        return get().createObjectNode();
    }

    /**
     * <pre>{@code
     * Admin admin = Admin.builder().id(1L).build();
     *
     * self.createArrayNode()
     *     .booleanNode(false)
     *     .numberNode(10)
     *     .textNode("article")
     *     .pojoNode(admin)
     *     .addAll(
     *             self.createArrayNode()
     *                     .add("dog")
     *                     .add("cat")
     *                     .add("bird")
     *     )
     * }</pre>
     */
    static ArrayNode createArrayNode() {
        return get().createArrayNode();
    }

    /**
     * Maps between object shapes without producing text, such as a bean to a Map or back, using
     * the shared mapper's modules.
     */
    static <T> T convert(Object fromValue, Class<T> toClass) {
        return get().convertValue(fromValue, toClass);
    }

    static <T> T convert(Object fromValue, TypeReference<T> toClass) {
        return get().convertValue(fromValue, toClass);
    }

    @SneakyThrows
    static String toStringNonNull(Object json) {
        return nonNull().writeValueAsString(json);
    }

    @SneakyThrows
    static String toString(Object json) {
        return get().writeValueAsString(json);
    }

    @SneakyThrows
    static String toPrettyString(Object json) {
        return get().writerWithDefaultPrettyPrinter().writeValueAsString(json);
    }

    @SneakyThrows
    static JsonNode read(String content) {
        return get().readTree(content);
    }

    /**
     * A TypeReference such as lmso is needed where a Class would lose the element types of a
     * generic collection.
     */
    @SneakyThrows
    static <T> T read(String content, Class<T> valueType) {
        return get().readValue(content, valueType);
    }

    @SneakyThrows
    static <T> T read(String content, TypeReference<T> valueTypeRef) {
        return get().readValue(content, valueTypeRef);
    }

    @SneakyThrows
    static <T> T read(Reader src, Class<T> valueType) {
        return get().readValue(src, valueType);
    }

    @SneakyThrows
    static <T> T read(Reader content, TypeReference<T> valueTypeRef) {
        return get().readValue(content, valueTypeRef);
    }

    @SneakyThrows
    static <T> T read(InputStream src, Class<T> valueType) {
        return get().readValue(src, valueType);
    }

    @SneakyThrows
    static <T> T read(InputStream content, TypeReference<T> valueTypeRef) {
        return get().readValue(content, valueTypeRef);
    }

    @SneakyThrows
    static <T> T read(byte[] src, Class<T> valueType) {
        return get().readValue(src, valueType);
    }

    @SneakyThrows
    static <T> T read(byte[] src, TypeReference<T> valueTypeRef) {
        return get().readValue(src, valueTypeRef);
    }

    @SneakyThrows
    static <T> T read(File src, Class<T> valueType) {
        return get().readValue(src, valueType);
    }

    @SneakyThrows
    static <T> T read(File content, TypeReference<T> valueTypeRef) {
        return get().readValue(content, valueTypeRef);
    }

    /**
     * Jackson closes the target after writing unless AUTO_CLOSE_TARGET is disabled on the mapper.
     */
    @SneakyThrows
    static void write(OutputStream out, Object value) {
        get().writeValue(out, value);
    }

    @SneakyThrows
    static void write(Writer w, Object value) {
        get().writeValue(w, value);
    }

    @SneakyThrows
    static void write(File resultFile, Object value) {
        get().writeValue(resultFile, value);
    }

    /**
     * Compiles a new expression on each call, with the library's input validation switched off.
     */
    static Jsonata jsonata(String expression) {
        var jsonata = Jsonata.jsonata(expression);
        jsonata.setValidateInput(false);
        return jsonata;
    }

    /**
     * Each distinct expression text is compiled once while cached, and callers using the same text
     * share one Jsonata instance.
     */
    static Jsonata jsonataWithCache(String expression) {
        return $.jsonataCache.computeIfAbsent(
                expression, JsonUtil::jsonata
        );
    }

}
