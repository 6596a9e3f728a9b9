/*
 * Property access exception raised for binding problems. It records the name of the property
 * involved and always reports the error code BIND, whatever the cause.
 */
package io.gitee.malbolge.bind;

import org.springframework.beans.PropertyAccessException;
import org.springframework.lang.NonNull;

public class BindException extends PropertyAccessException {

    private static final String ERROR_CODE = "BIND";

    private final String propertyName;

    public BindException(String propertyName, String msg, Throwable cause) {
        super(msg, cause);
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @NonNull
    @Override
    public String getErrorCode() {
        return ERROR_CODE;
    }
}
