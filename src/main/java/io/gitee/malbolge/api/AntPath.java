package io.gitee.malbolge.api;

import org.springframework.util.AntPathMatcher;

/**
 * ant风格的路径匹配
 */
public interface AntPath {

    /**
     * Interface fields are implicitly static and final, so every caller shares this one instance.
     */
    AntPathMatcher matcher = new AntPathMatcher();

    /**
     * A null path never matches.
     */
    static boolean match(String pattern, String path) {
        return path != null && matcher.match(pattern, path);
    }
}
