/*
 * Validates entity fields against blank, null and allowed-value rules, and checks uniqueness or
 * existence against the entity's database table, throwing ValidateException with a readable
 * message on failure. Most methods take a bound getter reference such as entity::getName; the
 * entity comes from its first captured argument and the table metadata from the entity's class.
 * Uniqueness and existence checks build a MyBatis-Flex QueryChain through the shared bindQuery
 * helpers, which add one AND condition per non-blank property, and then run an exists query.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.exceptions.ValidateException;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.CPI;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryCondition;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.table.ColumnInfo;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;
import com.mybatisflex.core.util.ClassUtil;

import io.gitee.malbolge.func.Getter;
import io.gitee.malbolge.func.Provider;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public interface VerifyUtil {
    /**
     * The class is first resolved through ClassUtil.getUsefulClass, so table metadata is looked up
     * by that resolved class rather than the runtime class passed in.
     */
    private static TableInfo tableInfo(Class<?> entityClass) {
        entityClass = ClassUtil.getUsefulClass(entityClass);
        return TableInfoFactory.ofEntityClass(entityClass);
    }

    /**
     * 描述字段
     *
     * @param getter 当前字段的getter方法
     */
    private static <T> String fieldDescribe(Provider<T> getter) {
        // The getter must capture its receiver, because captured argument 0 is taken as the
        // entity; for example, order::getCode with table t gives "t的code".
        SerializedLambda lambda = Lambda.get(getter);
        Object entity = lambda.getCapturedArg(0);
        TableInfo info = tableInfo(entity.getClass());
        String property = BeanUtil.getFieldName(lambda.getImplMethodName());
        return info.getTableName() + "的" + property;
    }

    /**
     * 描述查询条件
     */
    private static StringBuilder conditionDescribe(QueryWrapper wrapper) {
        QueryCondition condition = CPI.getWhereQueryCondition(wrapper);
        StringBuilder describe = new StringBuilder();
        // Walks the linked list of WHERE conditions; only conditions whose logic is " = " are
        // described, so NOT_EQUALS primary-key exclusions are left out of the message.
        while (condition != null) {
            String symbol = " = ";
            if (symbol.equals(condition.getLogic())) {
                QueryColumn column = condition.getColumn();
                if (!describe.isEmpty()) describe.append(",");
                // ArrayUtil.toString also renders array values, giving for example
                // "name等于a,code等于b".
                String value = ArrayUtil.toString(condition.getValue());
                describe.append(column.getName()).append("等于").append(value);
            }
            condition = CPI.getNextCondition(condition);
        }

        return describe;
    }

    /**
     * 绑定查询
     *
     * @param info     表数据
     * @param entity   实体类
     * @param wrapper  条件参数
     * @param logic    查询逻辑
     * @param getters  属性字段的getter方法
     * @return true表示校验成功，false表示参数全空忽略
     */
    private static boolean bindQuery(TableInfo info, Object entity, QueryWrapper wrapper, SqlOperator logic, Provider<?>... getters) {
        // Each getter is turned into its property name, and the string overload does the binding.
        String[] properties = Stream.of(getters).map(Lambda::fieldName).toArray(String[]::new);
        return bindQuery(info, entity, wrapper, logic, properties);
    }

    /**
     * 绑定查询
     *
     * @param info        表数据
     * @param entity      实体类
     * @param wrapper     条件参数
     * @param logic       查询逻辑
     * @param properties  属性字段
     * @return true表示校验成功，false表示参数全空忽略
     */
    private static boolean bindQuery(TableInfo info, Object entity, QueryWrapper wrapper, SqlOperator logic, String... properties) {
        if (properties.length == 0) {throw new RuntimeException("绑定查询参数未传参：" + info.getTableName() + " " + logic);}
        ArrayList<String> verify = new ArrayList<>(properties.length);
        for (String property : properties) {
            // Blank values are null or whitespace-only strings; they add no condition and are
            // tracked as missing.
            Object value = info.getValue(entity, property);
            if (StrUtil.isBlankIfStr(value)) continue;
            QueryColumn column = info.getQueryColumnByProperty(property);
            // Hutool Assert throws when a property has no mapped column, so a misspelled property
            // fails here rather than being skipped.
            Assert.notNull(column, "未找到对应字段：{} {}", info.getTableName(), property);
            QueryCondition condition = QueryCondition.create(column, logic, value);
            wrapper.and(condition);
            verify.add(property);
        }

        // All blank means the caller should skip this check; some blank is an error. For
        // properties [name, code] with code "", the condition name = value has already been added
        // to the wrapper, then the exception lists "code".
        if (verify.isEmpty()) return false;
        if (verify.size() != properties.length) {
            // 列出未传值的字段
            List<String> missing = Arrays.stream(properties).filter(property -> !verify.contains(property)).toList();
            throw new ValidateException(info.getTableName() + "校验传参错误，缺少参数：" + String.join("、", missing));
        }
        return true;
    }

    /**
     * 判断是否为空
     */
    static boolean isEmpty(Object object) {
        // Only null, empty CharSequence, empty Collection or zero-length array count as empty; a
        // whitespace string " " is not empty here, unlike the StrUtil.isBlankIfStr checks
        // elsewhere.
        return object == null
                || (object instanceof CharSequence str && str.isEmpty())
                || (object instanceof Collection<?> coll && coll.isEmpty())
                || (object.getClass().isArray() && Array.getLength(object) == 0);
    }

    /**
     * 判断是否不为空
     */
    static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /**
     * 默认值
     */
    static <T> void defaultValue(Provider<T> getter, T value) {
        SerializedLambda lambda = Lambda.get(getter);
        Object entity = lambda.getCapturedArg(0);
        String property = Lambda.fieldName(lambda);

        // The current value is read through the getter itself, and the field is written by
        // reflection on the captured entity only when that value is null or a blank string.
        T genericValue = getter.get();
        if (StrUtil.isBlankIfStr(genericValue)) {
            BeanUtil.setFieldValue(entity, property, value);
        }
    }

    /**
     * 校验非空
     */
    static <T> T notBlank(String describe, T value) {
        // Non-string values pass whenever they are non-null; the value is returned so calls can be
        // chained.
        if (!StrUtil.isBlankIfStr(value)) return value;
        throw new ValidateException(describe + "不能为空");
    }

    /**
     * 校验非空
     */
    static <T> T notBlank(Provider<T> getter) {
        // The description is built before the value is read, so a getter without a captured entity
        // fails before any check is made.
        String describe = fieldDescribe(getter);
        T value = getter.get();
        notBlank(describe, value);

        return value;
    }

    /**
     * 校验非空
     */
    static <T> T notNull(String describe, T value) {
        // Only null fails; an empty string passes, unlike notBlank.
        if (!ObjUtil.isNull(value)) return value;
        throw new ValidateException(describe + "不能为空");
    }

    /**
     * 校验非空
     */
    static <T> T notNull(Provider<T> getter) {
        String describe = fieldDescribe(getter);
        T value = getter.get();
        notNull(describe, value);

        return value;
    }

    /**
     * 校验唯一属性组成数据是否唯一
     *
     * @param getters 绑定唯一属性的getter方法
     */
    static void checkUnique(Provider<?>... getters) {
        if (getters.length == 0) {throw new RuntimeException("checkUnique必须传参");}
        // The entity and table come from the first getter only, and every property is read from
        // that entity.
        SerializedLambda lambda = Lambda.get(getters[0]);
        Object entity = lambda.getCapturedArg(0);
        TableInfo info = tableInfo(entity.getClass());
        QueryChain<?> chain = QueryChain.of(info.getEntityClass());

        // 排除主键
        String[] primaryKey = info.getPrimaryKeyList().stream().map(ColumnInfo::getProperty).toArray(String[]::new);
        // A new record with all primary keys blank adds no exclusion; an existing record excludes
        // its own row. A table with no primary key makes bindQuery throw because it gets no
        // properties.
        bindQuery(info, entity, chain, SqlOperator.NOT_EQUALS, primaryKey);
        // When every unique field is blank, no query is run at all.
        if (bindQuery(info, entity, chain, SqlOperator.EQUALS, getters)) {
            // The message is built before exists runs, for example "t中name等于a的数据已存在".
            StringBuilder describe = conditionDescribe(chain);
            describe.insert(0, info.getTableName() + "中");
            describe.append("的数据已存在");
            if (chain.exists()) {
                throw new ValidateException(describe.toString());
            }
        }
    }

    /**
     * 校验字段是否存在
     */
    static <T> void checkExists(Getter<T, ?> getter, Object value) {
        // A blank value is treated as not given and skips the query.
        if (StrUtil.isBlankIfStr(value)) return;
        // Unlike the other checks, this getter is unbound, so the entity class is resolved from
        // the lambda rather than from a captured instance.
        Class<Object> entityClass = Lambda.realClass(getter);
        TableInfo info = tableInfo(entityClass);
        QueryChain<?> chain = QueryChain.of(info.getEntityClass());
        String property = Lambda.fieldName(getter);
        QueryColumn column = info.getQueryColumnByProperty(property);
        QueryCondition condition = column.eq(value);
        chain.and(condition);
        if (!chain.exists()) {
            throw new ValidateException(info.getTableName() + "中未查询到" + property + "等于" + value + "的数据");
        }
    }

    /**
     * 校验唯一属性是否有数据
     */
    static boolean isExists(Provider<?>... getters) {
        if (getters.length == 0) {throw new RuntimeException("isExists必须传参");}
        SerializedLambda lambda = Lambda.get(getters[0]);
        Object entity = lambda.getCapturedArg(0);
        TableInfo info = tableInfo(entity.getClass());
        QueryChain<?> chain = QueryChain.of(info.getEntityClass());
        // The result of bindQuery is ignored; when every value is blank no condition is added and
        // exists runs without a WHERE clause.
        bindQuery(info, entity, chain, SqlOperator.EQUALS, getters);

        return chain.exists();
    }

    /**
     * 校验枚举
     */
    @SafeVarargs
    static <T> void checkEnum(String describe, T value, T... enums) {
        // An empty enum list or a blank value passes. For example, with enums 1 and 2 and value 3
        // the message is describe + "的值只能取[1, 2]".
        if (ArrayUtil.isEmpty(enums) || StrUtil.isBlankIfStr(value)) return;
        for (T anEnum : enums) {
            if (ObjUtil.equals(anEnum, value)) return;
        }
        throw new ValidateException(describe + "的值只能取" + Arrays.toString(enums));
    }

    /**
     * 校验枚举
     */
    @SafeVarargs
    static <T> void checkEnum(Provider<T> getter, T... enums) {
        // The field description and value come from the same bound getter, then the string
        // overload does the comparison.
        String describe = fieldDescribe(getter);
        T value = getter.get();
        checkEnum(describe, value, enums);
    }

}
