/*
 * Runs on every initialized bean and gives each TaskExecutorAdapter or SimpleAsyncTaskExecutor a
 * new TaskHandler as its task decorator. Every task these executors run then opens and clears a
 * thread context; all other beans are returned unchanged.
 */
package io.gitee.malbolge.task;

import io.gitee.malbolge.annotation.AutoImport;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.support.TaskExecutorAdapter;
import org.springframework.lang.NonNull;

/**
 * 异步任务配置
 *
 */
@ConditionalOnClass({TaskExecutorAdapter.class, SimpleAsyncTaskExecutor.class})
@AutoImport
public class TaskConfig implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, @NonNull String beanName) throws BeansException {
        // Setting the decorator replaces any one already configured on the executor.
        if (bean instanceof TaskExecutorAdapter executor) {
            executor.setTaskDecorator(new TaskHandler());
        } else if (bean instanceof SimpleAsyncTaskExecutor simpleExecutor) {
            simpleExecutor.setTaskDecorator(new TaskHandler());
        }
        return bean;
    }

}
