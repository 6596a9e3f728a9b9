package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;

import io.gitee.malbolge.model.LogTag;
import io.gitee.malbolge.thread.ThreadContext;
import io.gitee.malbolge.util.JsonUtil;
import io.gitee.malbolge.util.RedisUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.SneakyThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The program started through its start class and configuration, with MariaDB, Redis and the
 * sign-in stand-in running. Every test shares this one context. It keeps to a database and a Redis index of
 * its own: these test properties lie above the XML's settings, and the catalog leaves the url to p6spy.
 */
@SpringBootTest(classes = MalbolgeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"mybatis-flex.datasource.[main].catalog=malbolge_test", "spring.data.redis.database=1"})
public abstract class AppTest {

    protected static final String ADMIN = "tkn=malbolge-token;uid=admin";

    private static final HttpClient client = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

    /**
     * Application code called by a test runs in a thread context, as a task would.
     */
    @BeforeEach
    void initContext() {
        ThreadContext.init(LogTag.test);
    }

    @AfterEach
    void clearContext() {
        ThreadContext.clear();
    }

    @SneakyThrows
    protected HttpResponse<String> send(HttpRequest.Builder builder) {
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpRequest.Builder request(String path, String cookie) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        return cookie == null ? builder : builder.header("Cookie", cookie);
    }

    /**
     * The ApiResult of a GET.
     */
    protected JsonNode get(String path, String cookie) {
        return JsonUtil.read(send(request(path, cookie)).body());
    }

    /**
     * The rows of a GET that must succeed.
     */
    protected JsonNode ok(String path, String cookie) {
        JsonNode result = get(path, cookie);
        assertEquals(200, result.get("code").asInt(), result::toString);
        return result.get("rows");
    }

    /**
     * The message of a GET that must fail.
     */
    protected String error(String path, String cookie) {
        JsonNode result = get(path, cookie);
        assertNotEquals(200, result.get("code").asInt(), result::toString);
        return result.get("msg").asText();
    }

    /**
     * Signs every user in again through the stand-in.
     */
    protected static void dropSessions() {
        RedisUtil.delete(RedisUtil.keys("/session:*").stream().map("/"::concat).toList());
    }
}
