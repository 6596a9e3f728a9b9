/*
 * Overrides a resource's log info for requests where its Spring expression evaluates to TRUE.
 */
package io.gitee.malbolge.operate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.expression.Expression;

/**
 * 过滤规则
 */
@Getter
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class OptionRule extends OperateInfo {

    private Expression expression;

}
