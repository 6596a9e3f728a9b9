/*
 * Request mapping adapter whose only change is the data binder factory it builds for each handler.
 */
package io.gitee.malbolge.servlet;

import io.gitee.malbolge.bind.HttpDataBinderFactory;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.web.method.annotation.InitBinderDataBinderFactory;
import org.springframework.web.method.support.InvocableHandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * 使用自定义的数据绑定工厂创建WebDataBinder
 */
class HttpHandlerAdapter extends RequestMappingHandlerAdapter {

    @NonNull
    protected InitBinderDataBinderFactory createDataBinderFactory(@NonNull List<InvocableHandlerMethod> binderMethods) {
        // Passes the @InitBinder methods and this adapter's WebBindingInitializer on, unchanged,
        // to HttpDataBinderFactory.
        return new HttpDataBinderFactory(binderMethods, getWebBindingInitializer());
    }
}
