package io.gitee.malbolge.util;

import cn.hutool.core.exceptions.ExceptionUtil;

public interface ThrowableUtil {

    /**
     * The last cause in the chain, or the throwable itself.
     */
    static Throwable getRootCause(Throwable throwable) {
        return ExceptionUtil.getRootCause(throwable);
    }

    static String getRootCauseMessage(Throwable throwable) {
        return ExceptionUtil.getRootCauseMessage(throwable);
    }
}
