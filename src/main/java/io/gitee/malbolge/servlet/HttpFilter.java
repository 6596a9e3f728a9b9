/*
 * Servlet filter that runs once per request. It parses parameters, parts and body into a Complex
 * stored on the request, then runs the interceptor chain with the wrapped request and response;
 * the last step of that chain continues the servlet filter chain. Failures from parsing, from
 * interceptors or from downstream filters all go to Spring's exception resolver, and the finally
 * block either clears the thread state or pauses it.
 */
package io.gitee.malbolge.servlet;

import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.bind.Complex;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * 请求过滤器
 * <ul>
 *   <li>解析表单参数、文件和请求体，组装复合参数放入请求属性</li>
 *   <li>依次执行拦截器链，最后进入后续过滤器链</li>
 * </ul>
 * 
 */
@RequiredArgsConstructor
class HttpFilter extends OncePerRequestFilter {

    private final List<HttpMessageConverter<?>> converters;

    private final HandlerExceptionResolver exceptionResolver;

    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        // 初始化请求拦截器链
        HttpContext.init();
    }

    /**
     * 请求处理逻辑，顺序：参数解析 → 拦截器链 → 后续过滤器链
     */
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull FilterChain chain)
            throws IOException {
        HttpResponse resp = new HttpResponse(request, response);
        try {
            // Parsing happens before the chain so interceptors can already see the complex
            // attribute; a body that cannot be read goes to the exception resolver as well.
            HttpRequest req = this.resolve(request);
            // The completion passed here runs only after the last interceptor calls next(). If any
            // interceptor returns without calling it, chain.doFilter is never reached.
            HttpContext.init(req, resp, () -> chain.doFilter(req, resp));
        } catch (Exception e) {
            // 拦截器链中的异常交给spring的异常解析器处理
            exceptionResolver.resolveException(request, response, null, e);
        } finally {
            // Clears the interceptor hooks and the thread locals on every path, before the
            // response is committed or the thread state is paused.
            HttpContext.clear();
            // An async request keeps its response open. Its thread state is stored on the request
            // instead, and HttpListener restores it when the request is destroyed.
            if (request.isAsyncStarted()) {
                HttpContext.pause(request);
            } else {
                resp.commit();
            }
        }
    }

    /**
     * 将原始请求，根据内容格式解析，和表单参数结构复合，放到请求属性中使用
     */
    @SneakyThrows
    @SuppressWarnings({"unchecked", "rawtypes"})
    private HttpRequest resolve(HttpServletRequest request) {
        // The raw parameter map is captured before the request is wrapped, so Complex.make
        // receives both the raw values and the wrapper's view.
        Map<String, String[]> parameterMap = request.getParameterMap();
        Collection<Part> parts;
        try {
            // A request that is not multipart is treated as having no parts; a multipart body that
            // cannot be read, such as one over the size limit, is an error.
            parts = request.getParts();
        } catch (Throwable e) {
            if (StrUtil.startWithIgnoreCase(request.getContentType(), "multipart/")) {
                throw e;
            }
            parts = List.of();
        }
        // 使用第一个可读的消息转换器解析请求体
        Object result = null;
        ServletInputStream inputStream = request.getInputStream();
        // Only a stream that is not yet finished is handed to a converter. The result stays null
        // when no converter reads the body.
        if (!inputStream.isFinished()) {
            ServletServerHttpRequest message = new ServletServerHttpRequest(request);
            MediaType mediaType = message.getHeaders().getContentType();
            for (HttpMessageConverter converter : converters) {
                // The first converter that accepts Object for the request's content type wins.
                // HttpFallbackConverter never does, because its canRead is false.
                if (converter.canRead(Object.class, mediaType)) {
                    result = converter.read(Object.class, message);
                    break;
                }
            }
        }
        HttpRequest req = new HttpRequest(request);
        Complex complex = Complex.make(parameterMap, parts, result, req.getParameterMap(), req.getParts());
        HttpContext.complex(request, complex);
        return req;
    }
}
