package io.gitee.malbolge.log;

import java.time.Duration;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 日志缓冲队列处理器的配置属性
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LogBufferProps extends OperateLogProps {

    /**
     * 队列消费周期
     */
    private Duration period = Duration.ofSeconds(3);

    /**
     * 队列消费线程池大小
     */
    private int poolSize = 10;
}
