/*
 * Starts Spring Boot with this class as the primary source, whose package is scanned for
 * components by default.
 */
package io.gitee.malbolge.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类：配置见 application.properties 和 malbolge.xml
 */
@SpringBootApplication
public class MalbolgeApplication {

    public static void main(String[] args) {
        SpringApplication.run(MalbolgeApplication.class, args);
    }
}
