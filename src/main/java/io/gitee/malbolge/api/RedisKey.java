package io.gitee.malbolge.api;

/**
 * redis的键
 */
public interface RedisKey {

    /**
     * Prefixes the project namespace: "user" becomes "demo:user" in project demo.
     */
    static String key(String name) {
        return SpringApi.projectName() + ":" + name;
    }
}
