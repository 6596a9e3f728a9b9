/*
 * Base class for the chain that HttpContext runs. Subclasses implement intercept() and call next()
 * to pass control on. The final methods read the current request and response from HttpContext's
 * thread locals and write replies through the injected MVC adapter. Because next() calls nest, any
 * code after next() in intercept() runs once all later interceptors and the servlet filter chain
 * have returned.
 */
package io.gitee.malbolge.servlet;

import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.api.AntPath;
import io.gitee.malbolge.thread.ApiModule;
import io.gitee.malbolge.util.Dependent;
import io.gitee.malbolge.util.ServletUtil;

import jakarta.annotation.Resource;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * rest-api拦截器
 * <ul>
 *     <li>请求信息: request，response</li>
 *     <li>便捷方法: requestPath，requestURL，antPath，parameter，cookie</li>
 * </ul>
 * 
 */
public abstract class HttpInterceptor implements Dependent<HttpInterceptor>, ApiModule {

    /**
     * Used only by responseBody, to run a synthetic handler through the normal return-value
     * handling.
     */
    @Resource
    private RequestMappingHandlerAdapter adapter;

    /**
     * Called for every interceptor at the start of each request, before the first intercept().
     * clear() is called for every interceptor when the filter finishes, even for one that never
     * ran.
     */
    protected void init() {

    }

    protected void clear() {

    }

    /**
     * 拦截请求后的处理逻辑
     * <ul>
     *     <li>调用next()继续执行后续拦截器</li>
     *     <li>不调用next()则请求在此结束</li>
     * </ul>
     */
    protected abstract void intercept() throws Exception;

    /**
     * 获取请求信息
     */
    protected final HttpServletRequest request() {
        // Returns the wrapper built by HttpFilter, not the container's own request. It is null
        // outside a request thread.
        return HttpContext.INSTANCE.request.get();
    }

    /**
     * 获取应答信息
     */
    protected final HttpServletResponse response() {
        return HttpContext.INSTANCE.response.get();
    }

    /**
     * 获取请求的路径
     */
    protected final String requestPath() {
        HttpServletRequest request = request();
        return request.getServletPath();
    }

    protected final StringBuilder requestURL(boolean includeQuery) {
        HttpServletRequest request = request();
        // getRequestURL leaves out the query. With includeQuery true and query a=1, the result
        // ends in ?a=1; a blank query appends nothing.
        StringBuilder requestURL = new StringBuilder(request.getRequestURL());
        String query = request.getQueryString();
        if (includeQuery && StrUtil.isNotBlank(query)) {
            requestURL.append('?').append(query);
        }
        return requestURL;
    }

    protected final StringBuilder requestURL() {
        return requestURL(false);
    }

    /**
     * 使用Ant风格匹配请求路径
     */
    protected final boolean antPath(String pattern) {
        String path = requestPath();
        return AntPath.match(pattern, path);
    }

    /**
     * 获取参数数据
     */
    protected final String parameter(String name) {
        HttpServletRequest request = request();
        return request.getParameter(name);
    }

    /**
     * 获取Cookie数据
     */
    protected final String cookie(String name) {
        HttpServletRequest request = request();
        return ServletUtil.cookieValue(request, name);
    }

    /**
     * 设置Cookie数据
     */
    protected final void cookie(String name, String value, int maxAge, String domain) {
        HttpServletResponse response = response();
        Cookie cookie = new Cookie(name, value);
        // With a null domain none is set, which leaves a host-only cookie.
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setMaxAge(maxAge);
        // 全局路径
        cookie.setPath("/");
        // 禁止js脚本访问
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    /**
     * 移除浏览器cookie数据
     */
    protected final void removeCookie(String name, String domain) {
        // A max age of 0 on the same path "/" tells the browser to delete the cookie set by the
        // method above.
        this.cookie(name, "", 0, domain);
    }

    /**
     * 应答请求参数
     */
    @SneakyThrows
    protected final <T> void responseBody(T body) {
        // 使用闭包形式传递方法参数，同时可以无感结合动态泛型
        HandlerMethod method = new HandlerMethod(new Supplier<T>() {
            @Override
            @ResponseBody
            public T get() {
                return body;
            }
        }, "get");
        HttpServletRequest request = request();
        HttpServletResponse response = response();
        adapter.handle(request, response, method);
    }

    /**
     * 使用当前状态码和指定内容类型应答
     */
    protected final void responseEntity(Object body, MediaType contentType) {
        // Keeps whatever status was set earlier on the response, for example 401, and only fixes
        // the content type, such as ContextType.TEXT_PLAIN.
        int status = response().getStatus();
        ResponseEntity<Object> entity = ResponseEntity.status(status)
                .contentType(contentType)
                .body(body);
        this.responseBody(entity);
    }

    /**
     * 请求重定向
     */
    @SneakyThrows
    protected final void redirect(String location) {
        HttpServletResponse response = response();
        response.sendRedirect(location);
    }

    /**
     * 获取请求的异常缓存
     */
    protected final Throwable exception() {
        HttpServletRequest request = request();
        // Null unless something stored a throwable for this request with HttpContext.exception.
        return HttpContext.exception(request);
    }

    /**
     * 获取请求数据内容
     */
    protected final Object responseBody() {
        HttpServletRequest request = request();
        return HttpContext.result(request);
    }

    /**
     * 执行下一个拦截器
     */
    protected final void next() throws Exception {
        // Calling this outside intercept(), or after the chain has completed, fails the assertion
        // in HttpContext.next.
        HttpContext.INSTANCE.next();
    }
}
