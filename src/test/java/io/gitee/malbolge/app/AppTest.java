package io.gitee.malbolge.app;

import com.fasterxml.jackson.databind.JsonNode;

import io.gitee.malbolge.util.JsonUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.SneakyThrows;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The program started through its start class and configuration, with MariaDB, Redis and the
 * sign-in stand-in running. Every test shares this one context.
 */
@SpringBootTest(classes = MalbolgeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTest {

    protected static final String ADMIN = "tkn=malbolge-token;uid=admin";

    private static final HttpClient client = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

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
}
