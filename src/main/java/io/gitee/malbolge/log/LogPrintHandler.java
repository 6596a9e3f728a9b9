/*
 * Renders one operation-log context as a multi-line text block and writes it at info level.
 * Sections are appended in a fixed order, each only when its data is present: the request line and
 * its complex value, the task type and target, a SQL section with one entry per record, the
 * elapsed time, and a "by" line describing the user session.
 */
package io.gitee.malbolge.log;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.model.RequestInfo;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.model.TaskInfo;
import io.gitee.malbolge.model.UserSession;

/**
 * 操作日志本地打印处理器
 */
@AutoSpi(value = OperateLogHandler.class, name = "print")
public class LogPrintHandler extends OperateLogHandler<OperateLogProps> {

    @Override
    public void handle(Context ctx) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        RequestInfo requestInfo = ctx.requestInfo();
        if (requestInfo != null) {
            builder.append(requestInfo.getMethod())
                    .append(" ")
                    .append(requestInfo.getPath())
                    .append(" (")
                    .append(requestInfo.getRemoteAddr())
                    .append(")\n");
            Object complex = requestInfo.getComplex();
            if (complex != null) {
                // The complex value is formatted with %1s, which sets a minimum width of one, and
                // no newline is added after it.
                builder.append("%1s".formatted(complex));
            }
        }
        TaskInfo taskInfo = ctx.taskInfo();
        if (taskInfo != null) {
            builder.append(taskInfo.getType())
                    .append(": ")
                    .append(taskInfo.getTarget())
                    .append("\n");
        }
        Iterable<SqlRecord> sqlRecords = ctx.sqlRecords();
        // CollUtil treats a null iterable and an empty one alike, so the SQL header is printed
        // only when at least one record exists.
        if (CollUtil.isNotEmpty(sqlRecords)) {
            builder.append("\t--- SQL ---\n");
            for (SqlRecord record : sqlRecords) {
                String sql = record.sql();
                builder.append("\t")
                        .append("time: ").append(record.elapsed())
                        .append("   id: ").append(record.connectionId())
                        .append("   type: ").append(record.type())
                        .append("   ds: ").append(record.url());
                // A negative change count is left out of the line, while zero or more is shown;
                // for example, change 3 prints "   change: 3".
                if (record.change() >= 0) {
                    builder.append("   change: ").append(record.change());
                }
                builder.append("\n")
                        .append("\t")
                        .append("\t").append(sql)
                        .append("\n");
            }
        }

        long startTime = ctx.startTime();
        long endTime = ctx.endTime();
        // Both timestamps must be positive. For example, start 1000 and end 1250 print "time:
        // 250", while a start of 0 skips the line.
        if (endTime > 0 && startTime > 0) {
            builder.append("\t---\n\ttime: ").append(endTime - startTime).append("\n");
        }
        UserSession userSession = ctx.userSession();
        if (userSession != null) {
            // The "by" prefix is written only if at least one of the six session fields is
            // non-blank, so a session whose fields are all blank adds nothing.
            if (StrUtil.isNotBlank(userSession.getUserName())
                    || StrUtil.isNotBlank(userSession.getUserAccount())
                    || StrUtil.isNotBlank(userSession.getOrgName())
                    || StrUtil.isNotBlank(userSession.getOrgCode())
                    || StrUtil.isNotBlank(userSession.getClientKey())
                    || StrUtil.isNotBlank(userSession.getTokenKey())) {
                builder.append("\tby ");
                // When both name and account are set they combine as name(account). Otherwise
                // whichever one is present is labelled, and if neither is set nothing is added.
                // Organisation name and code follow the same rule below.
                if (StrUtil.isAllNotBlank(userSession.getUserName(), userSession.getUserAccount())) {
                    builder.append(userSession.getUserName())
                            .append("(").append(userSession.getUserAccount()).append(") ");
                } else if (StrUtil.isNotBlank(userSession.getUserName())) {
                    builder.append("userName:").append(userSession.getUserName()).append(" ");
                } else if (StrUtil.isNotBlank(userSession.getUserAccount())) {
                    builder.append("userAccount:").append(userSession.getUserAccount()).append(" ");
                }
                if (StrUtil.isAllNotBlank(userSession.getOrgName(), userSession.getOrgCode())) {
                    builder.append(userSession.getOrgName())
                            .append("(").append(userSession.getOrgCode()).append(") ");
                } else if (StrUtil.isNotBlank(userSession.getOrgName())) {
                    builder.append("orgName:").append(userSession.getOrgName()).append(" ");
                } else if (StrUtil.isNotBlank(userSession.getOrgCode())) {
                    builder.append("orgCode:").append(userSession.getOrgCode()).append(" ");
                }
                if (StrUtil.isNotBlank(userSession.getClientKey())) {
                    builder.append("clientKey:").append(userSession.getClientKey()).append(" ");
                }
                if (StrUtil.isNotBlank(userSession.getTokenKey())) {
                    builder.append("tokenKey:").append(userSession.getTokenKey()).append(" ");
                }
            }
        }
        // The whole block goes out as a single info message that begins with a newline.
        log.info(builder.toString());
    }
}
