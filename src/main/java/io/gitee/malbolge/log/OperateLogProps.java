package io.gitee.malbolge.log;

import io.gitee.malbolge.annotation.ReverseMapping;
import io.gitee.malbolge.model.LogTag;

import java.util.Set;

import lombok.Data;

/**
 * 操作日志基础配置
 */
@Data
public class OperateLogProps {

    /**
     * 是否启用本处理器
     */
    private boolean enabled = true;

    /**
     * 要处理的操作内容，使用 {@link io.gitee.malbolge.api.AntPath#match} 进行匹配
     */
    @ReverseMapping(prefix = "action", match = "include")
    private Set<String> actionInclude = Set.of();

    /**
     * 要过滤的操作内容，使用 {@link io.gitee.malbolge.api.AntPath#match} 进行匹配
     */
    @ReverseMapping(prefix = "action", match = "exclude")
    private Set<String> actionExclude = Set.of();

    /**
     * 要处理的标记（满足任意一个即可）
     */
    @ReverseMapping(prefix = "tag", match = "include")
    private Set<LogTag> tagInclude = Set.of();

    /**
     * 要过滤的标记
     */
    @ReverseMapping(prefix = "tag", match = "exclude")
    private Set<LogTag> tagExclude = Set.of();
}
