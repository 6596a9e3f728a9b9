/*
 * Holds one configured resource: its URL pattern, the HTTP methods it accepts, and option rules
 * that are tried in order when a request matches.
 */
package io.gitee.malbolge.operate;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 接口操作
 */
@Getter
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class ApiOperate extends OperateInfo {

    private String url;

    private List<String> methods;

    private List<OptionRule> rules;

}
