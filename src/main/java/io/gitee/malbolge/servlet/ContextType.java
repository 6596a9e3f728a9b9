package io.gitee.malbolge.servlet;

import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

/**
 * 常用上下文类型
 *
 */
public interface ContextType {

    /**
     * 表示文本类型
     */
    MediaType TEXT_PLAIN = new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8);

    /**
     * 表示html文件
     */
    MediaType TEXT_HTML = new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8);

    /**
     * 表示json数据
     */
    MediaType APPLICATION_JSON = new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8);
}
