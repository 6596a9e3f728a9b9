/*
 * Business error raised as an ApiResultException, with an optional numeric code alongside the
 * message.
 */
package io.gitee.malbolge.basic.exception;

import io.gitee.malbolge.model.ApiResultException;

/**
 * 业务错误，code 放入返回结果
 */
public class BusinessException extends ApiResultException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(int code, String message) {
        super(code, message);
    }
}
