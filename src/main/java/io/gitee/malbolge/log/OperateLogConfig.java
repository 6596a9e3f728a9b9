/*
 * Binds the global log.* settings and ties OperateLogContext to the Spring lifecycle. It calls
 * init once the properties are bound, start once the application has started, and stop when the
 * bean is destroyed.
 */
package io.gitee.malbolge.log;

import io.gitee.malbolge.annotation.AutoImport;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 操作日志配置、启动容器、触发停止
 */
@ConfigurationProperties(prefix = OperateLogContext.prefix)
@AutoImport
public class OperateLogConfig extends OperateLogProps
        implements ApplicationRunner, InitializingBean, DisposableBean {

    /**
     * 初始化上下文
     */
    @Override
    public void afterPropertiesSet() {
        OperateLogContext.init(this);
    }

    /**
     * 执行启动逻辑
     */
    @Override
    public void run(ApplicationArguments args) {
        // This must follow init, because start iterates the handlers that init registered.
        OperateLogContext.start();
    }

    /**
     * 执行停止逻辑
     */
    @Override
    public void destroy() {
        OperateLogContext.stop();
    }
}
