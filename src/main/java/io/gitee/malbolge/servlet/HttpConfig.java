/*
 * Rewires Spring MVC for servlet apps. It registers the request listener and the filter, removes
 * selected default argument resolvers in favour of HttpRequestHandler, swaps in HttpHandlerAdapter
 * and appends a fallback message converter. The filter and the response handler both take the
 * adapter's message converters, so parsing request bodies and writing responses share one list.
 */
package io.gitee.malbolge.servlet;

import io.gitee.malbolge.annotation.AutoImport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.web.method.annotation.MapMethodProcessor;
import org.springframework.web.method.annotation.RequestParamMapMethodArgumentResolver;
import org.springframework.web.method.annotation.RequestParamMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestPartMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;
import org.springframework.web.servlet.mvc.method.annotation.ServletModelAttributeMethodProcessor;

/**
 * Servlet请求处理配置
 * <ul>
 *   <li>移除MVC默认的部分参数解析器</li>
 *   <li>改用自定义的请求参数处理器、过滤器和监听器</li>
 * </ul>
 * 
 */
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoImport
public class HttpConfig implements WebMvcRegistrations, WebMvcConfigurer {

    /**
     * Resolver types removed from the adapter. HttpRequestHandler is listed too, so a repeat pass
     * removes the earlier copy before adding a new one, and the list always ends with exactly one.
     */
    private static final List<Class<?>> removes = List.of(
            RequestParamMethodArgumentResolver.class,
            RequestParamMapMethodArgumentResolver.class,
            ServletModelAttributeMethodProcessor.class,
            RequestResponseBodyMethodProcessor.class,
            RequestPartMethodArgumentResolver.class,
            MapMethodProcessor.class,
            HttpRequestHandler.class
    );

    @Bean
    private HttpListener httpListener() {
        return new HttpListener();
    }

    /**
     * 调整参数解析器后创建请求过滤器
     */
    @Bean
    private HttpFilter httpFilter(RequestMappingHandlerAdapter adapter, HandlerExceptionResolver handlerExceptionResolver) {
        // The handler-method resolver list and the @InitBinder resolver list are both edited
        // before the filter is created, so both end with HttpRequestHandler.
        this.configResolver(adapter::getArgumentResolvers, adapter::setArgumentResolvers);
        this.configResolver(adapter::getInitBinderArgumentResolvers, adapter::setInitBinderArgumentResolvers);
        return new HttpFilter(adapter.getMessageConverters(), handlerExceptionResolver);
    }

    private void configResolver(Supplier<List<HandlerMethodArgumentResolver>> getter, Consumer<List<HandlerMethodArgumentResolver>> setter) {
        // Copies the current list into a new ArrayList so it can be edited, whatever kind of list
        // the adapter returned.
        ArrayList<HandlerMethodArgumentResolver> resolvers = new ArrayList<>(getter.get());
        // 使用了自定义的bean对象严格定制参数解析器，使用-mvc-默认语义加载的不必要参数解析器直接移除
        resolvers.removeIf(instance -> removes.stream().anyMatch(type -> type.isInstance(instance)));
        // Appended last, so the remaining resolvers are tried first for each parameter.
        resolvers.addLast(new HttpRequestHandler());
        setter.accept(resolvers);
    }

    // ================================== 此方法作用是使用自定义的Adapter避免对binder部分的特殊处理
    @Override
    public RequestMappingHandlerAdapter getRequestMappingHandlerAdapter() {
        // Spring Boot uses the adapter returned here as the MVC handler adapter, so MVC gets
        // HttpHandlerAdapter's data binder factory.
        return new HttpHandlerAdapter();
    }

    /**
     * 放入兜底的消息转换器
     */
    @Override
    public void extendMessageConverters(@NonNull List<HttpMessageConverter<?>> converters) {
        // Added after the configured converters, so it is consulted last.
        converters.add(new HttpFallbackConverter());
    }

    @Bean
    private HttpResponseHandler httpResponseHandler(RequestMappingHandlerAdapter adapter) {
        return new HttpResponseHandler(adapter.getMessageConverters());
    }
}
