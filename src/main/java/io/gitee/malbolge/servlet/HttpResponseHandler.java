/*
 * Controller advice that turns any thrown exception into an ApiResult and wraps ordinary return
 * values in ApiResult before writing them as JSON. Both paths record into HttpContext against the
 * servlet request, as an exception or as a result. Exceptions are matched along the cause chain in
 * a fixed order: BindException, ApiResultException, StatefulException, ErrorResponse, then
 * anything else, which is logged. Wrapped bodies are written by the first injected converter that
 * accepts application/json, and null is returned so the framework writes nothing further.
 */
package io.gitee.malbolge.servlet;

import cn.hutool.core.exceptions.StatefulException;

import io.gitee.malbolge.model.ApiResult;
import io.gitee.malbolge.model.ApiResultException;
import io.gitee.malbolge.util.ThrowableUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.validation.BindException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 全局请求响应记录。
 */
@Slf4j
@ControllerAdvice
@RequiredArgsConstructor
@ResponseBody
class HttpResponseHandler implements ResponseBodyAdvice<Object> {

    /**
     * 返回类型转化为json格式；
     */
    private final List<HttpMessageConverter<?>> converters;

    /**
     * 从异常链中查找指定类型的异常。
     *
     * @param throwable 异常
     * @param type      类型
     * @param <T>       泛型
     * @return 异常
     */
    @SuppressWarnings("unchecked")
    private <T> T getCausedBy(Throwable throwable, Class<T> type) {
        // Walks from the outer exception through getCause and returns the outermost instance of
        // the type, or null.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return (T) t;
            }
        }
        return null;
    }

    /**
     * 异常处理。
     */
    @ExceptionHandler({Throwable.class})
    public ApiResult handle(HttpServletRequest request, Throwable throwable) {
        HttpContext.exception(request, throwable);
        // Checked first, so a BindException anywhere in the chain wins over the other kinds; its
        // default messages are joined with no separator.
        if (this.getCausedBy(throwable, BindException.class) instanceof BindException bindException) {// 通用校验异常
            return ApiResult.error(bindException.getAllErrors().stream().map(DefaultMessageSourceResolvable::getDefaultMessage).collect(Collectors.joining("")));
        } else if (this.getCausedBy(throwable, ApiResultException.class) instanceof ApiResultException apiException) {// ApiResult业务错误
            ApiResult result = ApiResult.error();
            int code = apiException.getCode();
            // Zero code, null data and null message each leave the ApiResult.error defaults
            // untouched.
            if (code != 0) {
                result.code(code);
            }
            Object data = apiException.getData();
            if (data != null) {
                result.rows(data);
            }
            String msg = apiException.getMessage();
            if (msg != null) {
                result.msg(msg);
            }
            return result;
        } else if (this.getCausedBy(throwable, StatefulException.class) instanceof StatefulException statefulException) {// StatefulException业务错误
            ApiResult result = ApiResult.error(statefulException.getMessage());
            // A status of 0 keeps the default status of ApiResult.error.
            if (statefulException.getStatus() != 0) {
                result.status(statefulException.getStatus());
            }
            return result;
        } else if (this.getCausedBy(throwable, ErrorResponse.class) instanceof ErrorResponse response) {// web框架错误
            ProblemDetail body = response.getBody();
            HttpStatusCode status = response.getStatusCode();
            // Uses the ProblemDetail detail as the message and carries the HTTP status value into
            // the ApiResult.
            return ApiResult.error(body.getDetail()).http(status.value());// ApiResult记录http码
        } else {// 其它异常
            // Only this unexpected branch logs, with the servlet path, the root cause message and
            // the stack trace.
            String msg = ThrowableUtil.getRootCauseMessage(throwable);
            log.error("{} {}", request.getServletPath(), msg, throwable);
            return ApiResult.error(msg);
        }
    }

    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every return type and converter.
        return true;// 全局注册无需判断类型
    }

    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public Object beforeBodyWrite(Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType, @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType, @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        // 结果封装；
        boolean wrapper = isWrapper(returnType.getParameterType());
        // ResponseEntity, ModelAndView and ApiResult returns pass through; anything else, e.g.
        // "ok", becomes ApiResult.success("ok").
        if (wrapper) {
            body = ApiResult.success(body);// 自动封装
        }
        // 结果留存；
        HttpServletRequest httpRequest = ((ServletServerHttpRequest) request).getServletRequest();
        // Stored after wrapping, so the recorded result matches what the client receives.
        HttpContext.result(httpRequest, body);
        // 未封装的结果按原流程返回；
        if (!wrapper) {
            return body;
        }
        // 封装结果直接写入application/json内容；
        MediaType mediaType = MediaType.APPLICATION_JSON;
        // Raw converter type so write accepts the ApiResult body; converters are tried in
        // injection order.
        for (HttpMessageConverter converter : this.converters) {
            if (converter.canWrite(body.getClass(), mediaType)) {
                converter.write(body, mediaType, response);// 手动写入响应流
                // Returning null after writing directly stops the selected converter from writing
                // the body again.
                return null;
            }
        }
        throw new RuntimeException("无有效的HttpMessageConverter（json）");
    }

    public static boolean isWrapper(Class<?> returnType) {
        // True unless the type is or extends ResponseEntity, ModelAndView or ApiResult.
        return !ResponseEntity.class.isAssignableFrom(returnType) && !ModelAndView.class.isAssignableFrom(returnType) && !ApiResult.class.isAssignableFrom(returnType);
    }
}
