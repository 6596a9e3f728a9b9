/*
 * Unchecked exception that carries an int code and an arbitrary data object beside its message and
 * optional cause. Constructors without a code use 0 and those without data use null; each
 * delegates to one of the two full constructors, and Lombok generates getCode and getData.
 */
package io.gitee.malbolge.model;

import lombok.Getter;

/** 携带状态码与数据的错误 */
public class ApiResultException extends RuntimeException {

    @Getter
    private final int code;

    @Getter
    private final Object data;

    public ApiResultException(String message) {
        this(0, null, message);
    }

    public ApiResultException(String message, Throwable cause) {
        this(0, null, message, cause);
    }

    public ApiResultException(int code, String message) {
        this(code, null, message);
    }

    public ApiResultException(int code, String message, Throwable cause) {
        this(code, null, message, cause);
    }

    public ApiResultException(int code, Object data, String message) {
        super(message);
        this.code = code;
        this.data = data;
    }

    public ApiResultException(int code, Object data, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.data = data;
    }

}
