package io.gitee.malbolge.util;

import cn.hutool.core.stream.StreamUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.logicdelete.LogicDeleteManager;
import com.mybatisflex.core.query.CPI;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryCondition;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;
import com.mybatisflex.core.update.UpdateChain;
import com.mybatisflex.core.update.UpdateWrapper;
import com.mybatisflex.core.util.LambdaGetter;
import com.mybatisflex.core.util.LambdaUtil;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * orm工具类
 */
public interface OrmUtil {

    /**
     * 去掉select语句
     *
     * @param wrapper wrapper
     * @return W
     */
    static <W extends QueryWrapper> W reselect(W wrapper) {
        // Clears the select list so a later select() starts from nothing. The same wrapper is
        // changed in place and returned.
        CPI.setSelectColumns(wrapper, new ArrayList<>());
        return wrapper;
    }

    /**
     * 可选关联(left join)
     *
     * @param query   query
     * @param table   关联表
     * @param on1     on字段1 通常是关联表字段
     * @param on2     on字段2 通常是被关联表字段
     * @param obj     obj不为空则会根据obj添加where条件
     * @param op      根据obj生成条件时使用的操作符
     * @param field   selects字段别名的前缀 添加前缀解决重名问题
     * @param selects 查询字段
     * @param <S>     m
     * @param <T>     m
     */
    @SafeVarargs
    static <S, T> void optionalJoin(QueryWrapper query, Class<T> table, LambdaGetter<T> on1, LambdaGetter<S> on2
            , T obj, SqlOperators op, String field, LambdaGetter<T>... selects) {
        // Turns each getter into its column, then delegates so both overloads share one aliasing
        // path.
        Iterable<QueryColumn> columns = StreamUtil.of(selects).map(QueryMethods::column).toList();
        optionalJoin(query, table, on1, on2, obj, op, field, columns);
    }

    /**
     * 可选关联(left join)
     *
     * @param query   query
     * @param table   关联表
     * @param on1     on字段1 通常是关联表字段
     * @param on2     on字段2 通常是被关联表字段
     * @param obj     obj不为空则会根据obj添加where条件
     * @param op      根据obj生成条件时使用的操作符
     * @param field   selects字段别名的前缀 添加前缀解决重名问题
     * @param selects 查询字段
     * @param <S>     m
     * @param <T>     m
     */
    static <S, T> void optionalJoin(QueryWrapper query, Class<T> table, LambdaGetter<T> on1, LambdaGetter<S> on2
            , T obj, SqlOperators op, String field, Iterable<QueryColumn> selects) {
        // 添加关联
        query.leftJoin(table).on(on1, on2);
        // 解决重名问题
        query.select(StreamUtil.of(selects).map(select -> select.as(field + select.getName())).toList());
        // With a null obj, only the join and the prefixed columns are added, with no where
        // condition.
        if (obj != null) {
            // 处理where条件
            QueryWrapper wrapper = QueryChain.create(obj, op);
            // Only the where part of the wrapper built from obj is reused. Its own select and from
            // are not carried into query.
            QueryCondition condition = CPI.getWhereQueryCondition(wrapper);
            query.where(condition);
        }
    }

    /**
     * 获取column列表
     *
     * @param fields fields
     * @param <T>    m
     * @return columns
     */
    @SafeVarargs
    static <T> Iterable<QueryColumn> columns(LambdaGetter<T>... fields) {
        // Returns a list, unlike columnArray, for callers that take an Iterable, such as
        // optionalJoin.
        return Stream.of(fields).map(QueryMethods::column).toList();
    }

    /**
     * 获取column数组
     *
     * @param fields fields
     * @param <T>    m
     * @return columns
     */
    @SafeVarargs
    static <T> QueryColumn[] columnArray(LambdaGetter<T>... fields) {
        return Stream.of(fields).map(QueryMethods::column).toArray(QueryColumn[]::new);
    }

    /**
     * 给字段添加表名
     *
     * @param table  表名
     * @param column 字段
     * @return 带表名的字段
     */
    static QueryColumn column(String table, QueryColumn column) {
        // The new column is bound to the given table. Only the name and a non-blank alias are
        // copied from the source column; its own table is dropped.
        QueryColumn queryColumn = new QueryColumn(table, column.getName());
        if (StrUtil.isNotBlank(column.getAlias())) {
            queryColumn.setAlias(column.getAlias());
        }
        return queryColumn;
    }

    /**
     * 根据entity类获取表名
     *
     * @param clz clz
     * @return tableName
     */
    static String table(Class<?> clz) {
        TableInfo tableInfo = TableInfoFactory.ofEntityClass(clz);
        return tableInfo.getTableName();
    }

    /**
     * 自动维护排序
     *
     * @param obj    目标对象
     * @param order  获取排序字段
     * @param fields 关联条件
     * @param <T>    m
     * @return 重置后的对象
     */
    @SafeVarargs
    static <T> T autoOrder(T obj, LambdaGetter<T> order, LambdaGetter<T>... fields) {
        // A non-null order is kept as is. Only a null order gets a computed next value.
        Object getOrder = order.get(obj);
        if (getOrder != null) {
            return obj;
        }
        // The entity class comes from the getter's implementing class, so order must be a getter
        // of T's entity.
        Class<T> clz = (Class<T>) LambdaUtil.getImplClass(order);
        TableInfo tableInfo = TableInfoFactory.ofEntityClass(clz);
        // Subquery that yields max(order)+1 within the group. Existing orders 1, 2, 5 give 6. An
        // empty group gives ifnull(null, 0)+1 = 1.
        QueryWrapper wrapper = QueryWrapper.create()
                .select(QueryMethods.ifNull(QueryMethods.max(order), QueryMethods.number(0)).add(1))
                .from(clz).as("a");
        for (LambdaGetter<T> getField : fields) {
            Object field = getField.get(obj);
            // A null or blank grouping value matches both NULL and '' rows, so the two count as
            // one group.
            if (StrUtil.isBlankIfStr(field)) {
                wrapper.and((Consumer<QueryWrapper>) e -> e.isNull(getField).or(getField).eq(""));
            } else {
                wrapper.eq(getField, field);
            }
        }
        // Logically deleted rows are excluded, so their order values cannot raise the max.
        String logicDeleteColumn = tableInfo.getLogicDeleteColumn();
        if (StrUtil.isNotBlank(logicDeleteColumn)) {
            wrapper.eq(logicDeleteColumn, LogicDeleteManager.getProcessor().getLogicNormalValue());
        }
        // Nothing is written here. The subquery is set as the order value and takes effect only
        // when the returned entity is saved.
        UpdateWrapper<T> update = UpdateWrapper.of(obj);
        update.set(order, wrapper);
        return update.toEntity();
    }

    /**
     * 将fromId记录移动到toId记录的排序位置 同级间的其他记录依次移位
     *
     * @param fromId 移动的记录主键
     * @param toId   目标位置的记录主键
     * @param order  排序字段
     * @param pid    上级字段
     * @param fields 关联条件
     * @param <T>    m
     * @return 是否更新成功
     */
    @SafeVarargs
    static <T> boolean sortOrder(String fromId, String toId, LambdaGetter<T> order, LambdaGetter<T> pid, LambdaGetter<T>... fields) {
        // The entity class is taken from pid, so order and pid must belong to the same entity.
        Class<T> clz = (Class<T>) LambdaUtil.getImplClass(pid);
        TableInfo tableInfo = TableInfoFactory.ofEntityClass(clz);
        String[] primaryColumns = tableInfo.getPrimaryColumns();
        if (primaryColumns == null || primaryColumns.length == 0) {
            throw new RuntimeException(tableInfo.getTableName() + "缺少主键");
        }
        // Only a single-column primary key is supported, since rows are looked up by one id.
        if (primaryColumns.length != 1) {
            throw new RuntimeException(tableInfo.getTableName() + "主键不唯一：" + primaryColumns.length);
        }
        String primaryKey = primaryColumns[0];

        // Only order, pid and the grouping fields are loaded. A missing id throws instead of
        // returning false.
        T from = QueryChain.of(clz).select(order, pid).select(fields).eq(primaryKey, fromId).oneOpt().orElseThrow(() -> new RuntimeException("未查找到记录：" + tableInfo.getTableName() + "," + fromId));
        T to = QueryChain.of(clz).select(order, pid).eq(primaryKey, toId).oneOpt().orElseThrow(() -> new RuntimeException("未查找到记录：" + tableInfo.getTableName() + "," + toId));
        Object pFrom = pid.get(from);
        Object pTo = pid.get(to);
        // Reordering is only allowed among siblings under the same parent.
        if (ObjUtil.notEqual(pFrom, pTo)) {
            throw new RuntimeException("上级不一致，无法排序");
        }
        Object fromOrder = order.get(from);
        Object toOrder = order.get(to);
        if (fromOrder == null) {
            throw new RuntimeException(tableInfo.getTableName() + "," + fromId + "的order为空，无法排序");
        }
        if (toOrder == null) {
            throw new RuntimeException(tableInfo.getTableName() + "," + toId + "的order为空，无法排序");
        }
        // Only Integer orders are handled. Any other type falls through to the exception at the
        // end.
        if (fromOrder instanceof Integer fi && toOrder instanceof Integer ti) {
            QueryColumn orderColumn = QueryMethods.column(order);
            UpdateChain<T> updateChain = UpdateChain.of(clz);
            // Siblings are scoped as in autoOrder: a blank parent matches both NULL and ''.
            if (StrUtil.isBlankIfStr(pFrom)) {
                updateChain.and((Consumer<QueryWrapper>) e -> e.isNull(pid).or(pid).eq(""));
            } else {
                updateChain.eq(pid, pFrom);
            }
            // Siblings also share the grouping fields of the from row.
            for (LambdaGetter<T> field : fields) {
                updateChain.eq(field, field.get(from));
            }
            // Moving 5 to 2 shifts orders 2..4 up to 3..5. Moving 2 to 5 shifts 3..5 down to 2..4.
            // The from row itself is excluded in both cases.
            if (fi > ti) {
                updateChain.ge(order, toOrder).lt(order, fromOrder).set(order, orderColumn.add(1)).update();
            } else if (fi < ti) {
                updateChain.gt(order, fromOrder).le(order, toOrder).set(order, orderColumn.subtract(1)).update();
            } else {
                throw new RuntimeException("order相同，无法排序");
            }
            // Runs after the shift as a separate statement. The return value reflects only this
            // update.
            return UpdateChain.of(clz).eq(primaryKey, fromId).set(order, toOrder).update();
        }
        throw new RuntimeException(tableInfo.getTableName() + "的排序字段非数字类型，无法排序");
    }

    /**
     * 空字符串转null
     *
     * @param obj    转换目标对象
     * @param fields 字段lambda
     * @param <T>    m
     * @return 转换后的对象(转换后对象并未直接插入数据库, 需要其他方式入库)
     */
    @SafeVarargs
    static <T> T nullable(T obj, LambdaGetter<T>... fields) {
        // Null values also pass isBlankIfStr, so they are marked too. Marking a field set makes it
        // written as NULL rather than skipped.
        UpdateWrapper<T> wrapper = UpdateWrapper.of(obj);
        for (LambdaGetter<T> field : fields) {
            Object getField = field.get(obj);
            if (StrUtil.isBlankIfStr(getField)) {
                wrapper.set(field, null);
            }
        }
        return wrapper.toEntity();
    }

}
