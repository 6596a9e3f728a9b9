/*
 * Request listener that opens the thread context when a request starts. When the request is
 * destroyed, it closes the context and hands over the request details and any stored exception for
 * logging.
 */
package io.gitee.malbolge.servlet;

import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.model.RequestInfo;
import io.gitee.malbolge.thread.ApiModule;
import io.gitee.malbolge.thread.ThreadContext;
import io.gitee.malbolge.util.ServletUtil;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * <ul>
 *   <li>请求开始时初始化线程上下文</li>
 *   <li>请求结束时恢复异步状态，并携带请求信息和异常清理线程上下文</li>
 * </ul>
 * 
 */
class HttpListener implements ServletRequestListener, ApiModule {

    @SneakyThrows
    public void requestInitialized(ServletRequestEvent sre) {
        ThreadContext.init(LogTag.http, sre.getServletRequest());
    }

    public void requestDestroyed(ServletRequestEvent sre) {
        ServletRequest request = sre.getServletRequest();
        // 异步请求恢复(任意情况)
        HttpContext.resume(request);
        // 原始和处理后参数，用于统一日志输出
        // 异常处理，用于异常日志定位
        RequestInfo requestInfo = this.requestInfo((HttpServletRequest) request);
        Throwable exception = HttpContext.exception(request);
        // Resume runs first, so a state that HttpFilter paused for an async request is back in
        // place before it is cleared.
        ThreadContext.clear(requestInfo, exception);
    }

    /**
     * 收集请求信息
     */
    private RequestInfo requestInfo(HttpServletRequest request) {
        RequestInfo info = new RequestInfo();
        info.setPath(request.getServletPath());
        info.setMethod(request.getMethod());
        info.setContentType(request.getContentType());
        info.setRemoteAddr(ServletUtil.getClientIP(request));
        // Null when HttpFilter never stored a Complex, for example when parsing failed.
        info.setComplex(HttpContext.complex(request));
        return info;
    }
}
