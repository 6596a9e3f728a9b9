/*
 * Resolves the Java type name to generate for a database column. A settable global handler is
 * asked first; if it returns a blank result, the column's JDBC type code picks a class instead.
 * That class's canonical name is then replaced through a static name-to-name map, which starts
 * with the three java.sql date and time classes mapped to their java.time counterparts. Extra
 * mappings and the handler are process-wide static state, so they only affect later getJavaType
 * calls. Two further checks mark columns as large objects or as 32-character strings.
 */
package io.gitee.malbolge.codegen;

import cn.hutool.core.util.StrUtil;

import com.pgvector.PGvector;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.experimental.UtilityClass;

/**
 * jdbc 类型与 java 类型映射
 */
@UtilityClass
public class JdbcTypeMapping {

    /**
     * Keyed by source class name; declared before the static block so it already exists when the
     * block registers the defaults.
     */
    private final Map<String, String> MAPPER = new HashMap<>();

    static {
        register(Date.class, LocalDate.class);
        register(Time.class, LocalTime.class);
        register(Timestamp.class, LocalDateTime.class);
    }


    public void register(Class<?> source, Class<?> target) {
        register(source.getName(), target.getName());
    }

    /**
     * A later registration for the same source replaces the earlier target.
     */
    public void register(String source, String target) {
        MAPPER.put(source, target);
    }

    /**
     * Null until setHandler runs, in which case only the built-in type switch decides.
     */
    private BiFunction<Column, Table, String> handler;

    /**
     * 设置全局映射
     */
    public void setHandler(BiFunction<Column, Table, String> handler) {
        JdbcTypeMapping.handler = handler;
    }

    /**
     * 将jdbc类型转换为java类型
     * <p>
     * 优先使用全局映射处理器, 其结果为空时按jdbc类型推断
     * <p>
     * 默认将 {@code Date}、{@code Time}、{@code Timestamp} 分别映射为
     * {@code LocalDate}、{@code LocalTime}、{@code LocalDateTime}
     */
    public String getJavaType(Column column, Table table) {
        if (handler != null) {
            // A null or blank result falls through to the switch, so a handler can return "" for
            // columns it does not care about.
            String type = handler.apply(column, table);
            if (StrUtil.isNotBlank(type)) {
                return type;
            }
        }

        Class<? extends Serializable> type;
        switch (column.getType()) {
            case Types.TINYINT:
                type = Byte.class;
                break;
            case Types.SMALLINT:
                type = Short.class;
                break;
            case Types.BIGINT:
                type = Long.class;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                type = Boolean.class;
                break;
            case Types.BINARY:
            case Types.BLOB:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                type = byte[].class;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                type = String.class;
                break;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                type = String.class;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                type = BigDecimal.class;
                break;
            // JDBC FLOAT maps to Double like DOUBLE, while REAL maps to Float.
            case Types.FLOAT:
                type = Double.class;
                break;
            case Types.REAL:
                type = Float.class;
                break;
            case Types.DOUBLE:
                type = Double.class;
                break;
            case Types.INTEGER:
                type = Integer.class;
                break;
            case Types.DATE:
                type = java.sql.Date.class;
                break;
            case Types.TIME:
                type = java.sql.Time.class;
                break;
            case Types.TIMESTAMP:
                type = java.sql.Timestamp.class;
                break;
            default:
                // Only OTHER columns whose driver type name is exactly vector are accepted; every
                // other unlisted code reaches the exception below, whose message includes the
                // column's fields.
                if (column.getType() == Types.OTHER && "vector".equals(column.getTypeName())) {
                    try {
                        type = PGvector.class;
                        break;
                    } catch (Throwable ignored) {
                        // pgvector 不在类路径上时视为不支持
                    }
                }
                throw new RuntimeException("不支持的jdbc类型: " + column);
        }

        // For example, TIMESTAMP gives java.sql.Timestamp, which the default map turns into
        // java.time.LocalDateTime; an unregistered name such as java.lang.Long is returned
        // unchanged.
        String name = type.getCanonicalName();

        // 未注册映射时使用原类型名
        return MAPPER.getOrDefault(name, name);
    }

    /**
     * 是否为 大对象
     *
     * @param column 列
     * @return boolean
     */
    public boolean isLarge(Column column) {
        // Binary and long text types only; CHAR and VARCHAR count as not large whatever their
        // size.
        switch (column.getType()) {
            case Types.BINARY:
            case Types.BLOB:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    /**
     * 是否为 uuid, 简单的判断字符串是否为 32位(不考虑连字符)
     *
     * @param column 列
     * @return boolean
     */
    public boolean isUuid(Column column) {
        switch (column.getType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                // Only the declared size is checked, so any character column of length 32 counts,
                // while a 36-wide column holding hyphenated values does not.
                return column.getSize() == 32;
            default:
                return false;
        }
    }

}
