/*
 * Applies the CORS configuration as the first interceptor. For rejected and preflight requests it
 * stops the chain; all other requests pass on.
 */
package io.gitee.malbolge.servlet;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.thread.ThreadContext;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.springframework.web.cors.CorsProcessor;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.cors.DefaultCorsProcessor;

/**
 * 跨域的特殊处理拦截器
 * <ul>
 *  <li>先于其他所有拦截器执行</li>
 *  <li>跨域检测未通过或预检请求直接返回，不会进入后续处理</li>
 * </ul>
 * 
 */
@AutoSpi(HttpInterceptor.class)
public class CorsInterceptor extends HttpInterceptor {

    private final CorsProcessor processor = new DefaultCorsProcessor();

    @Resource
    private CorsConfig config;

    @Override
    protected void intercept() throws Exception {
        HttpServletRequest request = request();
        HttpServletResponse response = response();
        // Spring's DefaultCorsProcessor adds the CORS headers. When the origin is not allowed, it
        // writes a rejection and returns false; a request that is not a CORS request returns true.
        boolean valid = this.processor.processRequest(config.getConfiguration(), request, response);
        boolean pre = CorsUtils.isPreFlightRequest(request);
        // A preflight that passes already carries its response headers, so it also ends here
        // without calling next().
        if (!valid || pre) {
            // 请求在此结束，仅记录跨域日志标签
            ThreadContext.addTag(LogTag.cors);
        } else {
            next();
        }
    }

    /**
     * Names the base type as what this interceptor runs before; Dependent.sequence in HttpContext
     * uses this when it orders the chain.
     */
    public Set<Class<? extends HttpInterceptor>> before() {
        return Set.of(HttpInterceptor.class);
    }
}
