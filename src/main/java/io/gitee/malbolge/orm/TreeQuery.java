/*
 * Builds a recursive common table expression over a self-referencing table and runs it through the
 * entity's mapper as a MyBatis-Flex query chain. The walk goes down from start rows to their
 * descendants or up to their ancestors. The setters only store QueryWrapper consumers and flags.
 * toQueryWrapper reads them to assemble an anchor select, a recursive select joined to the cte,
 * and an outer distinct select over the cte. search pages a downward walk, fetches the ancestors
 * of that page with a second, upward instance, and lets a callback fill one TreeResult per row
 * along its ancestor chain.
 */
package io.gitee.malbolge.orm;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.func.Consumer3;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.BaseMapper;
import com.mybatisflex.core.logicdelete.LogicDeleteManager;
import com.mybatisflex.core.mybatis.Mappers;
import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.CPI;
import com.mybatisflex.core.query.CPI2;
import com.mybatisflex.core.query.DistinctQueryColumn;
import com.mybatisflex.core.query.FunctionQueryColumn;
import com.mybatisflex.core.query.Joiner;
import com.mybatisflex.core.query.MapperQueryChain;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryTable;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;
import com.mybatisflex.core.util.LambdaGetter;
import com.mybatisflex.core.util.LambdaUtil;

import io.gitee.malbolge.model.TreeResult;
import io.gitee.malbolge.util.ModelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Mutable builder: each setter overwrites one field, so only the last handler passed to a given
 * setter is used.
 */
@SuppressWarnings({"unused", "NullableProblems"})
public class TreeQuery<T> implements MapperQueryChain<T> {
    /**
     * 树路径排序
     */
    private static final String TREE_PATH = "_tree_path";
    /**
     * 树深度
     */
    private static final String TREE_DEPTH = "_tree_depth";
    /**
     * 表相关信息
     */
    private final TableInfo info;
    // The implementing class of this getter alone decides the table info and mapper in the
    // constructor.
    @Getter
    private final LambdaGetter<T> getId;
    // Parent-key column; the recursive join compares it with the id column of the other side.
    @Getter
    private final LambdaGetter<T> getParent;
    private final BaseMapper<T> mapper;
    /**
     * 方向 向上 向下
     */
    private boolean direction;
    // Optional sibling order; when set, each row carries a path string built during recursion and
    // the outer query sorts on it.
    @Getter
    private LambdaGetter<T> getOrder;
    /**
     * 真正查询字段
     */
    private Consumer<QueryWrapper> selectHandler;
    /**
     * 连接字段
     */
    private Consumer<QueryWrapper> concatHandler;
    // Conditions for the anchor part only, picking the rows the walk starts from; set by doParents
    // or doChildren.
    private Consumer<QueryWrapper> startHandler;
    /**
     * 下一步操作
     */
    private Consumer<QueryWrapper> nextHandler;
    /**
     * 过滤
     */
    private Consumer<QueryWrapper> filterHandler;
    /**
     * 过滤
     */
    private Consumer<QueryWrapper> whereHandler;

    // Table info and mapper come only from the id getter's class; the parent getter is never
    // checked against it.
    private TreeQuery(LambdaGetter<T> getId, LambdaGetter<T> getParent) {
        this.getId = getId;
        this.getParent = getParent;
        var type = LambdaUtil.getImplClass(getId);
        this.info = TableInfoFactory.ofEntityClass(type);
        this.mapper = (BaseMapper<T>) Mappers.ofEntityClass(type);
    }

    public static <T> TreeQuery<T> of(LambdaGetter<T> getId, LambdaGetter<T> getParent) {
        return new TreeQuery<>(getId, getParent);
    }

    @Override
    public BaseMapper<T> baseMapper() {
        return this.mapper;
    }

    @Override
    public QueryWrapper toQueryWrapper() {

        // Hutool's Assert throws IllegalArgumentException when an upward walk is combined with
        // concat columns.
        Assert.isTrue(!direction || concatHandler == null, "selectConcat不支持doParents");
        // 表，别名
        QueryTable table = new QueryTable(info.getSchema(), info.getTableName());
        // Every recursive and outer reference qualifies its columns with this table name.
        QueryTable cte = new QueryTable("cte");
        // 初始化 start wrapper 对象
        QueryWrapper start;
        // Stays empty unless selectConcat was set; the recursive part reads these columns again to
        // build concatenations.
        List<QueryColumn> concatColumns = List.of();
        if (concatHandler != null) {
            // 用户自定义连接字段
            start = QueryWrapper.create();
            concatHandler.accept(start);
            // concatColumns keeps the handler's own list, and the copy put back means columns
            // added by select below do not land in it.
            concatColumns = CPI.getSelectColumns(start);
            // 不能动用户的QueryColumn，所以用新的list
            CPI.setSelectColumns(start, new ArrayList<>(concatColumns));
        } else {
            start = QueryWrapper.create();
        }
        // 在start里面添加select内容
        this.select(start, table);
        // Anchor path: an order value of 7 becomes LPAD to "0000000007", converted to CHAR(1000),
        // so later levels have room to append to it.
        if (getOrder != null) {
            // 如果有指定排序字段，组装上
            QueryColumn column = QueryMethods.column(getOrder);
            QueryColumn func = QueryMethods.lpad(column, QueryMethods.number(10), QueryMethods.string("0"));
            FunctionQueryColumn type = new FunctionQueryColumn("CHAR", QueryMethods.number(1000));
            FunctionQueryColumn convert = new FunctionQueryColumn("CONVERT", func, type);
            // select _tree_path
            start.select(convert.as(TREE_PATH));
        } else if (this.direction) {
            // 只有doParents需要深度
            // 初始化深度值
            start.select(QueryMethods.number(1).as(TREE_DEPTH));
        }
        // 利用Distinct获得唯一值
        List<QueryColumn> startSelect = CPI.getSelectColumns(start);
        // All anchor columns go into one DISTINCT, so duplicate start rows collapse.
        DistinctQueryColumn startDistinct = new DistinctQueryColumn();
        startDistinct.setQueryColumns(startSelect);
        CPI.setSelectColumns(start, List.of(startDistinct));
        start.from(table);
        // 累加内容
        this.filter(start);
        if (this.startHandler != null) {
            this.startHandler.accept(start);
        }
        // CTE SQL 拼装 ----------------------------------------------------------------------
        QueryWrapper next = QueryWrapper.create();
        // 专门处理自定义字段连接
        ArrayList<String> names = new ArrayList<>();
        // Each concat column becomes CONCAT(cte.name, column) AS name, so a parent value "a" and a
        // child value "b" give "ab". The user's alias is cleared so that only the outer CONCAT
        // carries the name.
        for (QueryColumn item : concatColumns) {
            // 有别名取别名，否则取字段名
            String name = item.getAlias() == null
                    ? item.getName()
                    : item.getAlias();
            QueryColumn column = new QueryColumn(cte, name);
            item.setAlias(null);
            // 迭代一次连接
            next.select(QueryMethods.concat(column, item).as(name));
            names.add(name);
        }
        // 在next里面添加select内容
        this.select(next, table);
        if (getOrder != null) {
            QueryColumn column = QueryMethods.column(getOrder);
            QueryColumn func = QueryMethods.lpad(column, QueryMethods.number(10), QueryMethods.string("0"));
            // Each level appends "-" and its padded order: a parent path "0000000007" and a child
            // order of 3 give "0000000007-0000000003". Sorting these strings lists rows depth
            // first by sibling order.
            QueryColumn concat = QueryMethods.concat(new QueryColumn(cte, TREE_PATH), QueryMethods.string("-"), func);
            next.select(concat.as(TREE_PATH));
        } else if (this.direction) {
            // 上一个深度加一
            QueryColumn plus = new QueryColumn(cte, TREE_DEPTH)
                    .add(1)
                    .as(TREE_DEPTH);
            next.select(plus);
        }
        next.from(table);
        // 累加内容
        this.filter(next);
        // nextHandler shapes only the recursive part, for example extra joins or conditions per
        // step.
        if (this.nextHandler != null) {
            this.nextHandler.accept(next);
        }
        // 连接start与next ---------------------------------------------------------------------------
        // 确定要在什么字段上连接，id或是parentId
        QueryColumn idColumn = QueryMethods.column(getId);
        QueryColumn parentColumn = QueryMethods.column(getParent);
        List<QueryColumn> nextSelect = CPI.getSelectColumns(next);
        // 创建连接
        Joiner<QueryWrapper> join = next.innerJoin(cte);
        // Upward: cte.parent = table.id finds the parent of each row reached so far; downward:
        // cte.id = table.parent finds the children.
        if (direction) {
            // parent --> id
            String name = nextSelect.stream()
                    .filter(item -> ObjUtil.equals(item.getName(), parentColumn.getName()))
                    .findFirst()
                    .map(QueryColumn::getAlias)
                    .orElse(null);
            QueryColumn column = new QueryColumn(cte, StrUtil.blankToDefault(name, parentColumn.getName()));
            join.on(column.eq(idColumn));
        } else {
            // id --> parent
            String name = nextSelect.stream()
                    .filter(item -> ObjUtil.equals(item.getName(), idColumn.getName()))
                    .findFirst()
                    .map(QueryColumn::getAlias)
                    .orElse(null);
            QueryColumn column = new QueryColumn(cte, StrUtil.blankToDefault(name, idColumn.getName()));
            join.on(column.eq(parentColumn));
        }
        // start union next
        start.unionAll(next);
        // 最终SQL ------------------------------------------------------------------------
        QueryWrapper all = QueryWrapper.create();
        // 在all里面添加自定义连接字段
        for (String name : names) {
            // The concat names are listed first, then the regular columns, re-targeted at the cte
            // by the select helper.
            all.select(new QueryColumn(cte, name));
        }
        // 在all里面添加select内容
        this.select(all, cte);
        // 去重，方向不同最后显示的结果也不同
        List<QueryColumn> allSelect = CPI.getSelectColumns(all);
        if (getOrder != null) {
            // The path joins the distinct list, so the same node reached along different paths
            // stays as separate rows.
            allSelect.add(new QueryColumn(cte, TREE_PATH));
        }
        DistinctQueryColumn allDistinct = new DistinctQueryColumn();
        // Aliased columns are read back by their alias, the name the cte exposes them under.
        allDistinct.setQueryColumns(allSelect.stream()
                // 有别名的字段改用cte中的别名
                .map(item -> {
                    if (item.getAlias() != null) {
                        return new QueryColumn(cte, item.getAlias());
                    }
                    return item;
                })
                .toList());
        ArrayList<QueryColumn> select = new ArrayList<>();
        select.add(allDistinct);
        CPI.setSelectColumns(all, select);
        // An ancestor reached from several start rows appears at several depths; grouping by every
        // distinct column with MAX keeps one row at its largest depth.
        if (direction) {
            all.select(QueryMethods.max(new QueryColumn(cte, TREE_DEPTH)).as(TREE_DEPTH))
                    .groupBy(allDistinct.getQueryColumns().toArray(QueryColumn[]::new));
        }
        // 累加内容
        all.from(cte);
        if (this.whereHandler != null) {
            this.whereHandler.accept(all);
        }
        CPI2.alias(all, cte);
        // all orderBy cteColumn
        if (getOrder != null) {
            all.orderBy(new QueryColumn(cte, TREE_PATH), true);
        } else if (direction) {
            all.orderBy(new QueryColumn(cte, TREE_DEPTH), true);
        }
        // 在all里面添加CTE内容
        all.withRecursive(cte.getName()).asSelect(start);
        return all;
    }

    // Called three times per build: with the real table for the anchor and recursive parts, and
    // with the cte for the outer query. It runs selectHandler on a fresh wrapper each time and
    // makes sure the id and parent columns are present, since the join and search need them. It
    // then adds the logic-delete column and its not-deleted condition.
    private void select(QueryWrapper wrapper, QueryTable table) {
        // 累加内容
        if (this.selectHandler != null) {
            this.selectHandler.accept(wrapper);
        }
        List<QueryColumn> columns = CPI.getSelectColumns(wrapper);
        // Concat columns already in the anchor or recursive list count as a selection, so
        // selectConcat without select yields only id, parent and concat columns, not the defaults.
        if (CollUtil.isEmpty(columns)) {
            // without select all
            // select columns
            wrapper.select(Stream.of(info.getDefaultQueryColumns())
                    .map(QueryColumn::new)
                    .toArray(QueryColumn[]::new));
        } else {
            // without id
            var idColumn = QueryMethods.column(this.getId);
            if (columns.stream().noneMatch(item -> ObjUtil.equals(item.getName(), idColumn.getName()))) {
                wrapper.select(idColumn);
            }
            // without parentId
            var parentColumn = QueryMethods.column(this.getParent);
            if (columns.stream().noneMatch(item -> ObjUtil.equals(item.getName(), parentColumn.getName()))) {
                wrapper.select(parentColumn);
            }
        }
        // auto select logic delete column
        String delete = info.getLogicDeleteColumnOrSkip();
        if (StrUtil.isNotBlank(delete)) {
            QueryColumn column = new QueryColumn(table, delete);
            // The default columns already hold it when no select was given.
            if (CPI.getSelectColumns(wrapper).stream().noneMatch(item -> ObjUtil.equals(item.getName(), delete))) {
                wrapper.select(column);
            }
            // 只查未删除的
            CPI.addWhereQueryCondition(wrapper, column.eq(LogicDeleteManager.getProcessor().getLogicNormalValue()));
        }
        // 所有字段指定表
        columns = CPI.getSelectColumns(wrapper);
        // Each column is cloned before its table is changed, so column objects shared with user
        // handlers keep their own table.
        columns.replaceAll(item -> {
            QueryColumn clone = item.clone();
            clone.setTable(table);
            return clone;
        });
    }

    private void filter(QueryWrapper wrapper) {
        if (this.filterHandler != null) {
            this.filterHandler.accept(wrapper);
        }
    }

    /**
     * 查询的字段
     *
     * @param handler {@link Consumer<QueryWrapper>}
     * @return {@link TreeQuery<T>}
     */
    public TreeQuery<T> select(Consumer<QueryWrapper> handler) {
        // The handler runs once per query part, three times per build.
        Assert.notNull(handler, "select不能为空");
        this.selectHandler = handler;
        return this;
    }

    /**
     * 连接字段
     *
     * @param handler {@link Consumer<QueryWrapper>}
     * @return {@link TreeQuery<T>}
     */
    public TreeQuery<T> selectConcat(Consumer<QueryWrapper> handler) {
        // Only allowed with doChildren; toQueryWrapper rejects it for doParents.
        Assert.notNull(handler, "concat不能为空");
        this.concatHandler = handler;
        return this;
    }

    /**
     * 过滤
     *
     * @param handler {@link Consumer<QueryWrapper>}
     */
    public TreeQuery<T> filter(Consumer<QueryWrapper> handler) {
        // Unlike where, this restricts every recursion level, so excluded rows also cut off their
        // subtrees.
        Assert.notNull(handler, "filter不能为空");
        this.filterHandler = handler;
        return this;
    }

    /**
     * 过滤
     *
     * @param handler {@link Consumer<QueryWrapper>}
     */
    public TreeQuery<T> where(Consumer<QueryWrapper> handler) {
        // Applies only to the outer query after recursion, so it drops rows without stopping the
        // walk through them.
        Assert.notNull(handler, "where不能为空");
        this.whereHandler = handler;
        return this;
    }

    /**
     * 向上查询所有父节点
     *
     * @param handler consumer.accept(QW)
     */
    public TreeQuery<T> doParents(Consumer<QueryWrapper> handler) {
        Assert.notNull(handler, "doParents不能为空");
        // Sets the upward direction and leaves getOrder unchanged.
        this.direction = true;
        this.startHandler = handler;
        return this;
    }

    /**
     * 得到树底下的所有
     *
     * @param handler consumer.accept(QW)
     */
    public TreeQuery<T> doChildren(Consumer<QueryWrapper> handler) {
        return doChildren(handler, null);
    }

    // A null getOrder clears any order set before.
    public TreeQuery<T> doChildren(Consumer<QueryWrapper> handler, LambdaGetter<T> getOrder) {
        Assert.notNull(handler, "doChildren不能为空");
        this.direction = false;
        this.startHandler = handler;
        this.getOrder = getOrder;
        return this;
    }

    /**
     * 下一步操作
     *
     * @param handler {@link Consumer<QueryWrapper>}
     * @return this
     */
    public TreeQuery<T> next(Consumer<QueryWrapper> handler) {
        Assert.notNull(handler, "next不能为空");
        this.nextHandler = handler;
        return this;
    }

    @SafeVarargs
    public final Page<TreeResult> search(
            LambdaGetter<T> getOrder,
            Page<T> page,
            Consumer<QueryWrapper> filter,
            Consumer<QueryWrapper> start,
            Consumer<QueryWrapper> where,
            Consumer3<TreeResult, T, T> handler,
            LambdaGetter<T>... selects
    ) {
        // Sets select, filter, where, start and order on this instance itself, so they stay set
        // after the call.
        TreeQuery<T> doChildren = this;
        setSelect(doChildren, selects);
        if (filter != null) {
            doChildren.filter(filter);
        }
        if (where != null) {
            doChildren.where(where);
        }
        Page<T> result = doChildren.doChildren(start, getOrder)
                .page(page);
        // 重建一样的page设置
        Page<TreeResult> resultPage = Page.of(result.getPageNumber(), result.getPageSize(), result.getTotalRow());
        List<T> records = result.getRecords();
        if (CollUtil.isNotEmpty(records)) {
            // 方向反一下
            TreeQuery<T> doParent = TreeQuery.of(this.getId, this.getParent);
            setSelect(doParent, selects);
            if (filter != null) {
                doParent.filter(filter);
            }
            // 取到parentId
            List<T> list = doParent.doParents(qw -> qw.in(doParent.getGetId(), records.stream()
                            .map(item -> doParent.getGetParent().get(item))
                            .distinct()
                            .toList()))
                    .list();
            // 把所有的放在一起
            HashMap<Object, T> all = new HashMap<>();
            // Page rows are added after ancestors, so for a shared id the page row is kept.
            Stream.concat(list.stream(), records.stream()).forEach(item -> {
                Object id = doParent.getGetId().get(item);
                all.put(id, item);
            });
            // 组装树路径
            List<TreeResult> resultRecords = records.stream().map(item -> {
                // Parent lookups go through the map, so an ancestor not fetched above cannot be
                // reached.
                List<T> parents = ModelUtil.trace(item, origin -> {
                    Object pid = doParent.getGetParent().get(origin);
                    return all.get(pid);
                });
                TreeResult some = new TreeResult();
                List<Object> paths = new ArrayList<>();
                // For each chain node, the handler gets the node and the next one in the list
                // (null for the last) and writes an id. That id is collected into paths before the
                // shared result is cleared.
                for (int i = 0, size = parents.size(); i < size; i++) {
                    T parent = parents.get(i);
                    T next = i + 1 == size ? null : parents.get(i + 1);
                    handler.accept(some, parent, next);
                    paths.add(some.getId());
                    // 清空属性，重用
                    some.clear();
                }
                some.clear();
                some.setParents(paths);
                // 同样清空重用，传入next为父节点
                T parent = parents.isEmpty() ? null : parents.getFirst();
                handler.accept(some, item, parent);
                return some;
            }).toList();
            resultPage.setRecords(resultRecords);
        }
        return resultPage;
    }

    @SafeVarargs
    private static <T> void setSelect(
            TreeQuery<T> doChildren, LambdaGetter<T>... selects
    ) {
        // With no getters given, no select handler is set and the default columns are used.
        if (ArrayUtil.isNotEmpty(selects)) {
            doChildren.select(qw -> qw.select(selects));
        }
    }

}
