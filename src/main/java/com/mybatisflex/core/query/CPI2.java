/*
 * Rebinds the columns of a query's WHERE conditions and ORDER BY items to another table, so the
 * query can be run against that table or alias. The public alias walks the condition chain and
 * descends into bracket groups, then rewrites each order-by column. A column is cloned before its
 * table is changed.
 */
package com.mybatisflex.core.query;

import java.util.List;

@Deprecated
public interface CPI2 {

    /**
     * 修改query的条件的表别名
     *
     * <b>warning</b> 会将原来 condition 的列克隆一份。
     *
     * @param qw    QueryWrapper
     * @param table QueryTable
     */
    static void alias(QueryWrapper qw, QueryTable table) {
        QueryCondition condition = qw.getWhereQueryCondition();
        alias(condition, table);
        List<QueryOrderBy> orderBys = qw.getOrderBys();
        if (orderBys != null) {
            for (QueryOrderBy orderBy : orderBys) {
                orderBy.queryColumn = alias(orderBy.queryColumn, table);
            }
        }
    }

    private static void alias(QueryCondition condition, QueryTable table) {
        // The first condition is rewritten whether or not it is effective; after that the walk
        // skips every condition whose checkEffective is false.
        while (condition != null) {
            if (condition instanceof Brackets brackets) {
                alias(brackets.getChildCondition(), table);
            }
            QueryColumn column = condition.getColumn();
            column = alias(column, table);
            condition.setColumn(column);
            condition = getNextEffectiveCondition(condition);
        }
    }

    private static QueryCondition getNextEffectiveCondition(QueryCondition condition) {
        if (condition.next == null) {
            return null;
        } else {
            return condition.next.checkEffective() ? condition.next : getNextEffectiveCondition(condition.next);
        }
    }

    private static QueryColumn alias(QueryColumn column, QueryTable table) {
        // A column already on the target table is returned as is; any other column is cloned, so
        // the original column object keeps its table.
        if (column != null && !table.equals(column.getTable())) {
            column = column.clone();
            column.setTable(table);
        }
        return column;
    }
}
