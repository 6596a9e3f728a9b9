/*
 * Buffers the response body and defers sendError and sendRedirect until commit writes one outcome
 * to the wrapped response. The recorded status, message and location replace each other, so the
 * last error or redirect call wins. In commit an error takes precedence over a redirect, and the
 * buffered body is copied only when neither was recorded. Once the request has started async
 * processing, stream and writer calls go straight to the wrapped response instead of the cache.
 */
package io.gitee.malbolge.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.lang.NonNull;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * 扩展响应保存；
 */
class HttpResponse extends ContentCachingResponseWrapper {

    /**
     * 请求保存。
     */
    private final HttpServletRequest request;

    /**
     * 响应状态码，最上优先级；
     */
    private Integer sc;

    /**
     * 响应错误信息，次优先级；
     */
    private String msg;

    /**
     * 重定向路径；
     */
    private String location;

    /**
     * 异步标识。
     */
    private boolean async;

    public HttpResponse(HttpServletRequest request, HttpServletResponse response) {
        super(response);
        this.request = request;
    }

    @Override
    public void sendError(int sc) {
        // Clears any recorded redirect so commit sends only this error.
        this.sc = sc;
        this.msg = null;
        this.location = null;
    }

    @Override
    public void sendError(int sc, @NonNull String msg) {
        this.sc = sc;
        this.msg = msg;
        this.location = null;
    }

    @Override
    public void sendRedirect(@NonNull String location) {
        // Clears any recorded error so commit redirects instead.
        this.sc = null;
        this.msg = null;
        this.location = location;
    }

    @NonNull
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // After async starts, output bypasses the cache and goes directly to the wrapped response.
        if (this.check()) {
            return getResponse().getOutputStream();
        }
        return super.getOutputStream();
    }

    @NonNull
    @Override
    public PrintWriter getWriter() throws IOException {
        if (this.check()) {
            return getResponse().getWriter();
        }
        return super.getWriter();
    }

    /**
     * Left empty so no caller flushes the buffer early; only commit copies the body.
     */
    @Override
    public void copyBodyToResponse() {
        // 不自动拷贝响应内容，由commit方法提交；
    }

    /**
     * 提交响应。
     */
    public void commit() throws IOException {
        if (this.sc != null) {
            if (this.msg != null) {
                super.sendError(this.sc, this.msg);
            } else {
                super.sendError(this.sc);
            }
        } else if (this.location != null) {
            super.sendRedirect(this.location);
        } else {
            super.copyBodyToResponse();// 手动拷贝流提交响应；
        }
    }

    /**
     * 检测异步并设置标记；
     */
    private boolean check() {
        // The flag is sticky: once async is seen it stays set even if isAsyncStarted later reports
        // false.
        if (!this.async && this.request.isAsyncStarted()) {
            this.async = true;
        }
        return this.async;
    }
}
