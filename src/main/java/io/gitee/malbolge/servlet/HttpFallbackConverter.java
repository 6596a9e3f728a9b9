/*
 * Message converter that accepts every media type but reports only wrapper types as writable, as
 * judged by HttpResponseHandler.isWrapper. It never reads, and it throws on any read or write
 * attempt.
 */
package io.gitee.malbolge.servlet;

import java.util.List;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.lang.NonNull;

/**
 * 兜底的对象消息转换器
 * 只声明包装类型可写，不支持实际的读取和写入
 *
 */
class HttpFallbackConverter implements HttpMessageConverter<Object> {

    private static final List<MediaType> supportedMediaTypes = List.of(MediaType.ALL);

    @Override
    public boolean canRead(@NonNull Class<?> clazz, MediaType mediaType) {
        // Always false, so the body-parsing loop in HttpFilter never selects this converter.
        return false;
    }

    @Override
    public boolean canWrite(@NonNull Class<?> clazz, MediaType mediaType) {
        return HttpResponseHandler.isWrapper(clazz);
    }

    @NonNull
    public List<MediaType> getSupportedMediaTypes() {
        return supportedMediaTypes;
    }

    @Override
    @NonNull
    public Object read(@NonNull Class<?> clazz, @NonNull HttpInputMessage inputMessage) throws HttpMessageNotReadableException {
        throw new RuntimeException("不支持读取操作");
    }

    @Override
    public void write(@NonNull Object object, MediaType contentType, @NonNull HttpOutputMessage outputMessage) throws HttpMessageNotWritableException {
        // Reaching write fails with a plain RuntimeException, not an
        // HttpMessageNotWritableException.
        throw new RuntimeException("不支持写入操作");
    }
}
