/*
 * Stores per-session extra key/value strings in SessionStorage under a prefix derived from the
 * session id, and every operation first requires a logged-in session id. Typed reads and writes go
 * through JSON, and writes take the session's current timeout so entries expire together with the
 * session.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.lang.Assert;

import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.util.JsonUtil;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * 额外会话数据
 */
@RequiredArgsConstructor
class SessionExtra implements UserSession.Extra {

    private final SessionStorage storage;

    private final UserSession session;

    private String getSessionId() {
        String sessionId = session.getSessionId();
        // The assertion throws when the id is blank, so extras can be used only after login has
        // assigned an id.
        Assert.notBlank(sessionId, "未登录禁止使用Extra");
        return sessionId;
    }

    @Override
    public Set<String> names() {
        String sessionId = getSessionId();
        String extraPrefix = storage.getExtraPrefix(sessionId);
        // Names come from the storage key listing under this session's extra prefix.
        return storage.keys(extraPrefix, true);
    }

    @Override
    public String get(String name) {
        String sessionId = getSessionId();
        String extraPrefix = storage.getExtraPrefix(sessionId);
        // Each entry is stored under the extra prefix + name, so different sessions never share
        // keys.
        return storage.get(extraPrefix + name);
    }

    @Override
    public <T> T get(String name, Class<T> type) {
        String value = get(name);
        // An absent entry returns null rather than being passed to the JSON parser.
        if (Objects.nonNull(value)) {
            return JsonUtil.read(value, type);
        }
        return null;
    }

    @Override
    public void set(String name, String value) {
        String sessionId = getSessionId();
        String extraPrefix = storage.getExtraPrefix(sessionId);
        Duration timeout = storage.getSessionTimeout(sessionId);
        // A null timeout, meaning the session has no stored timeout, makes the write a silent
        // no-op, so extras are not created for a session the storage no longer tracks.
        if (timeout != null) {
            storage.set(extraPrefix + name, value, timeout);
        }
    }

    @Override
    public <T> void set(String name, T value) {
        // The value is serialised to JSON text, which get(name, type) parses back.
        String json = JsonUtil.toString(value);
        set(name, json);
    }

    @Override
    public void delete(String name) {
        String sessionId = getSessionId();
        String extraPrefix = storage.getExtraPrefix(sessionId);
        // Removes only this session's entry for the name.
        storage.delete(extraPrefix + name);
    }
}
