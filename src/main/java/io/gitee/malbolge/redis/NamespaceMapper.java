package io.gitee.malbolge.redis;

import io.gitee.malbolge.api.RedisKey;

import org.redisson.api.NameMapper;

/**
 * redisson key映射, 自动添加namespace
 *
 */
public enum NamespaceMapper implements NameMapper {

    INSTANCE;

    @Override
    public String map(String name) {
        // This follows the same "/" rule as NamespaceKeySerializer. A null name maps to null.
        if (name != null && name.startsWith("/")) {
            return name.substring("/".length());
        } else if (name != null) {
            return RedisKey.key(name);
        }
        return null;
    }

    @Override
    public String unmap(String name) {
        // The inverse of map: the namespace is removed, and a name outside it gets the "/" mark.
        if (name != null && name.startsWith(RedisKey.key(""))) {
            return name.substring(RedisKey.key("").length());
        } else if (name != null) {
            return "/" + name;
        }
        return null;
    }

}
