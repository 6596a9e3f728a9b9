/*
 * Servlet request data binder whose property access goes through a lazily built TypeAccessor made
 * from the current prefix, target type and target. init, setTargetType and conversion-service
 * changes keep that accessor consistent, and getResult exposes the accessor's target.
 */
package io.gitee.malbolge.bind;

import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.ConversionService;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

public class HttpDataBinder extends ExtendedServletRequestDataBinder {

    private String prefix;

    private TypeAccessor accessor;

    public HttpDataBinder(Object target, String objectName) {
        super(target, objectName);
    }

    public void init(String prefix) {
        this.prefix = prefix;
        // Dropping the accessor makes the next getPropertyAccessor rebuild it with the new prefix.
        this.accessor = null;
    }

    public Object getResult() {
        // Null until a property accessor has been requested.
        return accessor == null ? null : accessor.getTarget();
    }

    @Override
    public void setTargetType(@NonNull ResolvableType targetType) {
        super.setTargetType(targetType);
        // The accessor captures the type when built, so a new type needs a new accessor.
        this.accessor = null;
    }

    @Override
    public void setConversionService(ConversionService conversionService) {
        super.setConversionService(conversionService);
        if (this.accessor != null) {
            this.accessor.setConversionService(getConversionService());
        }
    }

    @NonNull
    @Override
    protected ConfigurablePropertyAccessor getPropertyAccessor() {
        // Created on first use so init and setTargetType can run before it, then given the
        // binder's current conversion service.
        if (this.accessor == null) {
            this.accessor = new TypeAccessor(this.prefix, getTargetType(), getTarget());
            this.accessor.setConversionService(getConversionService());
        }
        return this.accessor;
    }
}
