/*
 * Maps a view object onto a Mybatis-Flex entity and builds select lists and filter conditions from
 * the same mapping. The Builder records assign pairs of entity setter and view getter, and collect
 * groups whose view getters are packed into one JSON string column. build() resolves each getter
 * to a query column keyed by the getter's field name. to() turns a view into an entity, and
 * query() selects every mapped column and filters on the view's non-blank values.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.lang.Pair;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.FunctionQueryColumn;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryCondition;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.RawQueryColumn;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;
import com.mybatisflex.core.update.UpdateWrapper;
import com.mybatisflex.core.util.StringUtil;

import io.gitee.malbolge.func.Getter;
import io.gitee.malbolge.func.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * 视图映射工具类
 *
 * @param <V> 视图
 * @param <E> 实体
 */
// @formatter:off
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class Mapping<V, E> {

    private final Class<V> viewType;
    private final Class<E> entityType;
    // 复制
    private final List<Pair<Setter<E, ?>, Getter<V, ?>>> assign = new ArrayList<>();
    // 收集
    private final List<Pair<Setter<E, String>, Getter<V, ?>[]>> collect = new ArrayList<>();
    // 查询列
    private final Map<String, QueryColumn> columns = new HashMap<>();
    // 取值
    private final Map<String, Getter<V, ?>> getters = new HashMap<>();
    // 检验
    private BiConsumer<V, Boolean> verify;

    public static <V, E> Builder<V, E> get(Class<V> viewType, Class<E> entityType) {
        return new Builder<>(new Mapping<>(viewType, entityType));
    }

    /**
     * 转换
     *
     * @param data 视图
     */
    @SneakyThrows
    @SuppressWarnings({"unchecked", "rawtypes"})
    public E to(V data, boolean onInsert) {
        // The check receives onInsert, so it can apply different rules for creation and update.
        if (verify != null) {
            verify.accept(data, onInsert);
        }

        final var wrapper = UpdateWrapper.of(entityType);

        // Non-null getter values become alternating key and value arguments: name "a" with age
        // null gives objects [name, a] and the expression JSON_OBJECT(?,?). A group whose getters
        // are all null sets nothing, so the column is left as it is.
        for (final var each : collect) {
            List<Object> objects = null;

            for (final var column : each.getValue()) {
                final var value = column.get(data);

                if (value != null) {
                    if (objects == null) {
                        objects = new ArrayList<>();
                    }

                    objects.add(Lambda.fieldName(column));
                    objects.add(value);
                }
            }

            if (objects != null) {
                final var key = each.getKey();
                final var name = Lambda.fieldName(key);

                QueryColumn now = new RawQueryColumn(
                        // 每个键和值各占一个占位符
                        "JSON_OBJECT(" + IntStream.range(0, objects.size()).mapToObj(idx -> "?").collect(Collectors.joining(",")) + ")",
                        objects.toArray()
                );

                // On update the new object is merged into the stored JSON with JSON_MERGE_PATCH,
                // treating a NULL column as {}, so stored keys not supplied now keep their values.
                if (!onInsert) {
                    now = new FunctionQueryColumn(
                            "JSON_MERGE_PATCH",
                            QueryMethods.ifNull(new QueryColumn(TableInfoFactory.ofEntityClass(entityType).getColumnByProperty(name)), new RawQueryColumn("?", "{}")), now
                    );
                }
                // The SQL expression is stored under the property name and carried by the entity
                // that toEntity builds from this wrapper.
                wrapper.set(name, now);
            }
        }
        // 构建实体
        final var entity = (E) wrapper.toEntity();

        // 设置其余字段
        for (final var each : assign) {
            final var setter = each.getKey();
            final var getter = each.getValue();

            final var value = getter.get(data);

            // Null view values are skipped, so an unset view field never overwrites the entity's
            // value.
            if (value != null) {
                ((Setter) setter).set(entity, value);
            }
        }

        return entity;
    }

    /**
     * Keyed by view field name in a HashMap, so the column order is unspecified.
     */
    public Iterable<QueryColumn> columns() {
        return columns.values();
    }

    @SafeVarargs
    public final Iterable<QueryColumn> exclude(Getter<V, ?>... exclude) {
        // Matches on view field names, the keys of columns; names that are not mapped have no
        // effect.
        List<String> excluded = Stream.of(exclude)
                .map(Lambda::fieldName)
                .toList();

        return columns.entrySet().stream()
                .filter(entry -> !excluded.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .toList();
    }

    @SafeVarargs
    public final Iterable<QueryColumn> include(Getter<V, ?>... include) {
        List<String> contained = Stream.of(include)
                .map(Lambda::fieldName)
                .toList();

        return columns.entrySet().stream()
                .filter(entry -> contained.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .toList();
    }

    public Class<V> viewType() {
        return this.viewType;
    }

    /**
     * 查询条件
     *
     * @param data 数据
     */
    public QueryWrapper query(V data, SqlOperators rules) {
        final var wrapper = QueryWrapper.create();
        // 查询列
        wrapper.select(this.columns());

        // Null values and blank strings are skipped, so an empty view yields only the select list.
        this.columns.forEach((field, column) -> {
            final var getter = getters.get(field);

            var value = getter.get(data);

            if (StrUtil.isBlankIfStr(value)) {
                return;
            }
            // With rules, a field missing from them falls back to equality and IGNORE drops it.
            // LIKE operators get wildcards: value ab becomes ab% for LIKE_LEFT and %ab% for LIKE.
            if (rules != null) {
                var operator = rules.get(field);

                if (operator == null) {
                    operator = SqlOperator.EQUALS;
                } else if (operator == SqlOperator.IGNORE) { // 忽略搜索项
                    return;
                }

                if (operator == SqlOperator.LIKE || operator == SqlOperator.NOT_LIKE) {
                    value = "%" + value + "%";
                } else if (operator == SqlOperator.LIKE_LEFT || operator == SqlOperator.NOT_LIKE_LEFT) {
                    value = value + "%";
                } else if (operator == SqlOperator.LIKE_RIGHT || operator == SqlOperator.NOT_LIKE_RIGHT) {
                    value = "%" + value;
                }

                // 添加条件
                wrapper.and(QueryCondition.create(column, operator, value));
            }
            // 默认等值
            else {
                // Without rules every present value becomes an equality test.
                wrapper.and(column.eq(value));
            }
        });

        return wrapper;
    }

    @AllArgsConstructor
    public static class Builder<V, E> {

        private Mapping<V, E> mapping;

        public <T> Builder<V, E> assign(Setter<E, T> setter, Getter<V, T> getter) {
            mapping.assign.add(Pair.of(setter, getter));
            return this;
        }

        @SafeVarargs
        public final Builder<V, E> collect(Setter<E, String> setter, Getter<V, ?>... getters) {
            mapping.collect.add(Pair.of(setter, getters));
            return this;
        }

        public Builder<V, E> verify(BiConsumer<V, Boolean> verify) {
            mapping.verify = verify;
            return this;
        }

        public Mapping<V, E> build() {
            final TableInfo tableInfo = TableInfoFactory.ofEntityClass(mapping.entityType);

            for (final var each : mapping.assign) {
                final var setter = each.getKey();
                final var getter = each.getValue();

                // 原始名
                final var property = Lambda.fieldName(setter);
                // 别名
                final var alias = Lambda.fieldName(getter);

                // When the getter's name differs from the setter's, the column is aliased to the
                // getter name in snake case, e.g. setUserName with getName gives the userName
                // column aliased as name.
                var column = tableInfo.getQueryColumnByProperty(property);

                if (ObjUtil.notEqual(property, alias)) {
                    column = column.as(StringUtil.camelToUnderline(alias));
                }

                mapping.columns.put(alias, column);
                mapping.getters.put(alias, getter);
            }
            for (final var each : mapping.collect) {
                final var setter = each.getKey();
                final var property = Lambda.fieldName(setter);
                final var column = tableInfo.getQueryColumnByProperty(property);

                for (final var getter : each.getValue()) {
                    final var alias = Lambda.fieldName(getter);

                    // Each collected field is read back as JSON_UNQUOTE(JSON_EXTRACT(column,
                    // '$.field')) under the field's name, with the path bound as a parameter. A
                    // later put with the same alias replaces an earlier one, so a collect field
                    // overrides an assign field of that name.
                    final var fn = new FunctionQueryColumn(
                            "JSON_UNQUOTE", new FunctionQueryColumn(
                            "JSON_EXTRACT", column, new RawQueryColumn("?", "$." + alias)
                    )
                    );

                    mapping.columns.put(alias, fn.as(alias));
                    mapping.getters.put(alias, getter);
                }
            }
            // The reference is cleared after the mapping is handed over, so any later call on this
            // builder throws NullPointerException and cannot change the built Mapping.
            try {
                return mapping;
            } finally {
                mapping = null;
            }
        }

    }

}
// @formatter:on
