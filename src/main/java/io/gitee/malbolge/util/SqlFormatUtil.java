/*
 * Parses SQL with JSqlParser and prints it back, so comments drop out of the regenerated text. One
 * statement prints alone, several print together, none gives an empty string, and any parse
 * failure returns the input unchanged.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.collection.CollUtil;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;

/**
 * sql
 */
public interface SqlFormatUtil {

    /**
     * 去除sql中的注释信息
     *
     * @param sql sql
     * @return 解析后重新生成的sql 解析失败时返回原sql
     */
    static String plain(String sql) {
        try {
            Statements statements = CCJSqlParserUtil.parseStatements(sql);
            if (CollUtil.isEmpty(statements)) {
                return "";
            }
            if (statements.size() == 1) {
                return statements.getFirst().toString();
            }
            return statements.toString();
        } catch (Throwable ignored) {
            return sql;
        }
    }

}
