/*
 * Exercises sign-in and session handling over HTTP through the helpers inherited from AppTest.
 * Cookie strings carry a token and uid pair, a client id, or nothing, and each test checks the
 * code the request pipeline returns for that credential. The token test reads and rewrites the
 * Redis entry directly to show later requests use what is stored; the ticket test follows a signed
 * link, lifts the client cookie from Set-Cookie and signs out with it. CORS is checked with
 * preflight OPTIONS requests from an allowed and a refused origin.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.entity.SysAllotRole;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.service.SysAllotRoleService;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.session.SessionConfig;
import io.gitee.malbolge.session.TicketUtil;
import io.gitee.malbolge.util.JsonUtil;
import io.gitee.malbolge.util.RedisUtil;

import jakarta.annotation.Resource;

import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Jobs 3 and 4: sign-in through the stand-in, the session in Redis, logout, tickets, trace and CORS.
 */
class SessionTest extends AppTest {

    @Resource
    private SessionConfig config;

    @Resource
    private SysRoleService roleService;

    @Resource
    private SysAllotRoleService allotRoleService;

    /**
     * Reads the code field of the JSON body, not the HTTP status; that field carries both the
     * negative credential codes and 200 or 500.
     */
    private int code(String path, String cookie) {
        return get(path, cookie).get("code").asInt();
    }

    @Test
    void tokenSignInKeepsTheSessionInRedis() {
        String key = "/session:client:@:malbolge-token:lisi:100200";
        String lisi = "tkn=malbolge-token;uid=lisi";
        // Clearing the key first makes sure the entry read next is the one this request created.
        RedisUtil.delete(key);
        // The account starts with no roles; the same request writes the session under the key.
        assertEquals(0, ok("/auth/queryRoles", lisi).size());
        String stored = RedisUtil.get(key);
        assertNotNull(stored);
        // The next request reads the stored session, not the stand-in: a position given to it there
        // shows in the roles.
        Db.deleteBySql("DELETE FROM sys_allot_role WHERE link_id = ?", "pos-lisi");
        Db.deleteBySql("DELETE FROM sys_role WHERE label = ?", "lisi-role");
        SysRole role = new SysRole();
        role.setName("Lisi");
        role.setLabel("lisi-role");
        roleService.save(role);
        allotRoleService.save(SysAllotRole.builder().roleId(role.getId()).linkName("SSO_ROLE_MAPPING").linkId("pos-lisi").build());
        // Edits the stored JSON so its posIds list names the position just linked to the role,
        // with a five-minute expiry; the replace only matches while the list is stored as an empty
        // array with no spaces.
        RedisUtil.set(key, stored.replace("\"posIds\":[]", "\"posIds\":[\"pos-lisi\"]"), Duration.ofMinutes(5));
        assertEquals("lisi-role", ok("/auth/queryRoles", lisi).get(0).get("label").asText());
    }

    @Test
    void credentialErrors() {
        // No cookie gives -101, an unknown token -103 and an unknown client id -104.
        assertEquals(-101, code("/auth/queryRoles", null));
        assertEquals(-103, code("/auth/queryRoles", "tkn=unknown;uid=admin"));
        assertEquals(-104, code("/auth/queryRoles", "cid=no-such-session"));
        // An account the stand-in does not know is refused.
        assertEquals(500, code("/auth/queryRoles", "tkn=malbolge-token;uid=nobody"));
    }

    @Test
    void ticketSignsInThenCidThenLogout() {
        // Builds a signed link for a page, carrying the account and an empty third argument, valid
        // five minutes; it is sent as the Referer so the sign-in is read from there.
        String link = TicketUtil.auth("http://localhost:3000/page?a=1", "zhangsan", "", Duration.ofMinutes(5));
        HttpResponse<String> first = send(request("/auth/queryRoles", null).header("Referer", link));
        assertEquals(200, JsonUtil.read(first.body()).get("code").asInt());
        // The client cookie's name comes from SessionConfig, and only its name=value part before
        // the first semicolon is kept, to be sent back as the cookie string.
        String cid = first.headers().allValues("Set-Cookie").stream()
                .filter(cookie -> cookie.startsWith(config.getClientKey() + "="))
                .map(cookie -> cookie.substring(0, cookie.indexOf(';')))
                .findFirst().orElseThrow();
        assertEquals(200, code("/auth/queryRoles", cid));

        // Logout answers with a redirect, and afterwards the same client id gets -104, so the
        // session is gone.
        HttpResponse<String> logout = send(request("/logout", cid));
        assertEquals(302, logout.statusCode());
        assertEquals(-104, code("/auth/queryRoles", cid));
    }

    @Test
    void traceCookieIsSet() {
        HttpResponse<String> response = send(request("/any", null));
        // Even a request with no credentials to an unmapped path gets a tid cookie.
        assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("tid=")));
    }

    @Test
    void corsAnswersTheConfiguredDomainOnly() {
        // A preflight from the configured origin is answered 200 and echoes that origin; another
        // origin gets 403.
        HttpResponse<String> allowed = send(request("/any", null).method("OPTIONS", java.net.http.HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://localhost:3000").header("Access-Control-Request-Method", "GET"));
        assertEquals(200, allowed.statusCode());
        assertEquals("http://localhost:3000", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        HttpResponse<String> refused = send(request("/any", null).method("OPTIONS", java.net.http.HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://other.example").header("Access-Control-Request-Method", "GET"));
        assertEquals(403, refused.statusCode());
    }
}
