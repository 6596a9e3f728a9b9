package io.gitee.malbolge.operate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 操作日志信息
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter(AccessLevel.PACKAGE)
public class OperateInfo {

    /**
     * 操作类型
     */
    private String type;

    /**
     * 模块代码
     */
    private String moduleCode;

    /**
     * 模块名称
     */
    private String moduleName;

    /**
     * 功能代码
     */
    private String functionCode;

    /**
     * 功能名称
     */
    private String functionName;

}
