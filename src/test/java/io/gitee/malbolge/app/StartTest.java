/*
 * Checks start-up results: properties built from the XML configuration, a Redisson round trip, and
 * two answers of the request pipeline. Each test works on the context started for AppTest rather
 * than starting anything itself.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.databind.JsonNode;

import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.util.RedisUtil;

import org.redisson.api.RedissonClient;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

/**
 * Jobs 1 and 2: the start through the configurators, and the answers of the request pipeline.
 */
class StartTest extends AppTest {

    @Test
    void configuratorsTurnTheXmlIntoProperties() {
        // The configurators put the parsed XML object under malbolge.xml and flatten its settings
        // into ordinary keys, including indexed keys and bracketed map keys such as
        // oss.clients.[minio].
        Environment env = SpringApi.props();
        assertInstanceOf(XmlResolver.Api.class, env.getProperty("malbolge.xml", Object.class));
        assertEquals("io.gitee.malbolge.app", env.getProperty("spring.main.base-package"));
        assertEquals("main", env.getProperty("datasource.alias.auth"));
        assertEquals("jdbc:p6spy:mysql://localhost:3306/malbolge", env.getProperty("mybatis-flex.datasource.main.url"));
        assertEquals("localhost", env.getProperty("spring.data.redis.host"));
        assertEquals("malbolge-token", env.getProperty("session.authorize[0].token"));
        assertEquals("http://localhost:4568", env.getProperty("oss.clients.[minio].prop.url"));
        assertEquals("true", env.getProperty("oss.clients.[minio].buckets.[files].default"));
        // The malbolge.def defaults lie below the program's own settings.
        assertEquals("always", env.getProperty("spring.sql.init.mode"));
    }

    @Test
    void redissonNameListedIsOpenedAgain() {
        RedissonClient redisson = RedisUtil.redisson();
        redisson.getBucket("start:listed").set("v");
        // The name is read back from a key scan, not reused from the literal, so the bucket is
        // opened again by the name Redis lists.
        String name = redisson.getKeys().getKeysStreamByPattern("start:*").findFirst().orElseThrow();
        assertEquals("v", redisson.getBucket(name).get());
    }

    @Test
    void unmappedIgnoredPathAnswersHttp404() {
        // An ignored path with no mapping answers with 404 in the http field of the JSON body.
        JsonNode result = get("/login", null);
        assertEquals(404, result.get("http").asInt());
    }

    @Test
    void missingRequiredParameterIsAnError() {
        // Without roleId the reply has code 500 and the parameter's name as its message.
        JsonNode result = get("/menu/treeByRole", ADMIN);
        assertEquals(500, result.get("code").asInt());
        assertEquals("roleId", result.get("msg").asText());
    }
}
