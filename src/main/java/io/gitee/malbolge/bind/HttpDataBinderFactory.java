/*
 * Servlet data binder factory that makes Spring MVC create HttpDataBinder instances, keeping the
 * inherited handling of binder methods and the binding initializer.
 */
package io.gitee.malbolge.bind;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.support.WebBindingInitializer;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.InvocableHandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.ServletRequestDataBinderFactory;

public class HttpDataBinderFactory extends ServletRequestDataBinderFactory {

    public HttpDataBinderFactory(List<InvocableHandlerMethod> binderMethods, WebBindingInitializer initializer) {
        super(binderMethods, initializer);
    }

    @Override
    @NonNull
    protected ServletRequestDataBinder createBinderInstance(Object target, @NonNull String objectName, @NonNull NativeWebRequest request) {
        // The request is not consulted, and the new binder's prefix stays null until init is
        // called on it.
        return new HttpDataBinder(target, objectName);
    }
}
