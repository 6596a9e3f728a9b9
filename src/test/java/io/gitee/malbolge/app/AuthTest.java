/*
 * Drives the role, grant, menu, API, action and permission endpoints over HTTP against the running
 * application, checking the replies, the database rows and the auth:apis Redis hash. Before each
 * test the four auth tables are emptied, auth:apis is deleted and all sessions are dropped, so
 * each test builds its own rows through insert and role, while route saves route rows directly
 * through SysAuthService. Calls made with ADMIN are compared with calls made with the ZHANGSAN
 * cookie, whose roles come only from rows a test creates.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.entity.SysAllotRole;
import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.auth.service.SysAllotRoleService;
import io.gitee.malbolge.auth.service.SysAuthService;
import io.gitee.malbolge.util.RedisUtil;

import jakarta.annotation.Resource;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 5 to 11 and 20: roles, grants, menus, APIs, actions, the user's permissions, API authorization
 * and audit fields. zhangsan of the stand-in holds position pos-clerk and extended role role-clerk.
 */
class AuthTest extends AppTest {

    /**
     * Cookie for the non-admin user; tests that need its roles create a role with the id
     * role-clerk.
     */
    private static final String ZHANGSAN = "tkn=malbolge-token;uid=zhangsan";

    @Resource
    private SysAuthService authService;

    @Resource
    private SysAllotRoleService allotRoleService;

    /**
     * Every test shares one context and database, so rows, the cached API grants and signed-in
     * sessions left by an earlier test are cleared first.
     */
    @BeforeEach
    void empty() {
        for (String table : new String[]{"sys_auth", "sys_role", "sys_role_auth", "sys_allot_role"}) {
            Db.deleteBySql("DELETE FROM " + table);
        }
        RedisUtil.delete("auth:apis");
        dropSessions();
    }

    /**
     * The insert endpoints return the new id as the first element of rows; ok already fails the
     * test on any non-200 code.
     */
    private String insert(String path) {
        return ok(path, ADMIN).get(0).asText();
    }

    /**
     * Name and label are both set to label; a null extendId leaves the parameter out, so the role
     * extends nothing.
     */
    private String role(String label, String extendId) {
        return insert("/sysRole/insert?name=" + label + "&label=" + label + (extendId == null ? "" : "&extendId=" + extendId));
    }

    /**
     * Saves the route under the routes parent with its id as its name and returns the id, so
     * actions can use it as their parent.
     */
    private String route(String id, String path) {
        authService.save(SysAuth.builder().id(id).parentId("routes").name(id).type("route").uri(path).build());
        return id;
    }

    @Test
    void roles() {
        // An id given in the request is kept as the role's id, as the assertion shows.
        String clerk = insert("/sysRole/insert?id=role-clerk&name=Clerk&label=clerk");
        assertEquals("role-clerk", clerk);
        String sub = role("sub", clerk);
        // Labels must be unique: a second role labelled clerk is refused, and the message names
        // the label.
        assertTrue(error("/sysRole/insert?name=Other&label=clerk", ADMIN).contains("clerk"));
        assertTrue(error("/sysRole/insert?name=Bad&label=bad&extendId=nope", ADMIN).contains("nope"));
        // sub extends clerk, which is why clerk can't be deleted yet and why the deletes at the
        // end remove sub first.
        assertEquals("该角色被其他角色继承，不可删除", error("/sysRole/delete?id=" + clerk, ADMIN));
        ok("/sysRole/update?id=" + clerk + "&name=Clerk2", ADMIN);
        // Making clerk extend sub would form a loop, because sub already extends clerk.
        assertEquals("角色不能继承自身或其下级角色", error("/sysRole/update?id=" + clerk + "&extendId=" + sub, ADMIN));
        // The partial label cler still finds the row, which now carries the updated name Clerk2.
        JsonNode page = get("/sysRole/query?label=cler", ADMIN);
        assertEquals(1, page.get("total").asInt());
        assertEquals("Clerk2", page.get("rows").get(0).get("name").asText());
        assertEquals(2, ok("/sysRole/all", ADMIN).size());
        ok("/sysRole/delete?id=" + sub, ADMIN);
        ok("/sysRole/delete?id=" + clerk, ADMIN);
        assertEquals(0, ok("/sysRole/all", ADMIN).size());
    }

    @Test
    void roleGrants() {
        String clerk = role("clerk", null);
        String menu = insert("/menu/insert?name=Sys&type=m0&url=/sys");
        // attach returns the id of the new grant row, which detach takes below.
        String grant = ok("/sysRoleAuth/attach?roleId=" + clerk + "&authId=" + menu, ADMIN).get(0).asText();
        assertEquals("该角色已拥有该权限，不可重复分配", error("/sysRoleAuth/attach?roleId=" + clerk + "&authId=" + menu, ADMIN));
        // include=role,auth adds columns of the joined role and auth rows with prefixes, such as
        // role_label and auth_name.
        JsonNode row = get("/sysRoleAuth/query?include=role,auth", ADMIN).get("rows").get(0);
        assertEquals("clerk", row.get("role_label").asText());
        assertEquals("Sys", row.get("auth_name").asText());
        ok("/sysRoleAuth/detach?id=" + grant, ADMIN);
        assertEquals(0, get("/sysRoleAuth/query", ADMIN).get("total").asInt());
    }

    @Test
    void menus() {
        // A root menu Sys of type m0 with two m1 children, Users and Roles, in that insertion
        // order.
        String sys = insert("/menu/insert?name=Sys&type=m0&url=/sys&icon=home");
        String users = insert("/menu/insert?name=Users&type=m1&url=/sys/users&parentId=" + sys);
        String roles = insert("/menu/insert?name=Roles&type=m1&url=/sys/roles&parentId=" + sys);
        // An unknown type is refused, and an m1 menu without url is refused.
        assertTrue(error("/menu/insert?name=Bad&type=zz&url=/x&parentId=" + sys, ADMIN).contains("type"));
        assertTrue(error("/menu/insert?name=NoUrl&type=m1&parentId=" + sys, ADMIN).contains("url"));
        assertEquals("未查找到父级：nope", error("/menu/insert?name=Lost&type=m2&parentId=nope", ADMIN));

        JsonNode tree = ok("/menu/tree", ADMIN);
        assertEquals("home", tree.get(0).get("icon").asText());
        assertEquals(2, tree.get(0).get("children").size());
        // Moves Roles to Users' place, so Roles comes first among Sys's children.
        ok("/menu/sortOrder?fromId=" + roles + "&toId=" + users, ADMIN);
        assertEquals("Roles", ok("/menu/children?parentId=" + sys, ADMIN).get(0).get("name").asText());
        // Search results carry parents, the ancestor ids of each match; for Roles that is just
        // Sys.
        JsonNode found = get("/menu/search?keyword=Rol", ADMIN).get("rows").get(0);
        assertEquals(roles, found.get("id").asText());
        assertEquals(sys, found.get("parents").get(0).asText());
        ok("/menu/update?id=" + users + "&name=People", ADMIN);
        // The update added no row: Sys, Users and Roles make three.
        assertEquals(3, get("/menu/query", ADMIN).get("total").asInt());

        // A granted parent keeps its grant when it is also the ancestor of another grant.
        String clerk = role("clerk", null);
        // authId takes a comma-separated list, granting both the parent Sys and the child Roles in
        // one call.
        ok("/sysRoleAuth/attach?roleId=" + clerk + "&authId=" + sys + "," + roles, ADMIN);
        // The granted root carries its grant id as roleAuthId and shows one child, Roles, since
        // Users was never granted.
        JsonNode granted = ok("/menu/treeByRole?roleId=" + clerk, ADMIN).get(0);
        assertTrue(granted.get("roleAuthId").isTextual());
        assertEquals(1, granted.get("children").size());
        // sub extends clerk and holds no grants of its own, yet actualTreeByRole lists the menus
        // it gets from clerk, and each node's source begins with sub.
        String sub = role("sub", clerk);
        JsonNode actual = ok("/menu/actualTreeByRole?roleId=" + sub, ADMIN).get(0);
        assertEquals("sub", actual.get("source").get(0).asText());

        // Deleting the root also removes its two children, leaving no menus.
        ok("/menu/delete?id=" + sys, ADMIN);
        assertEquals(0, get("/menu/query", ADMIN).get("total").asInt());
    }

    @Test
    void apis() {
        // An a0 root with a1 API paths under it.
        String app = insert("/api/insert?name=malbolge&type=a0&path=malbolge");
        String query = insert("/api/insert?name=Roles&type=a1&path=/sysRole/query&parentId=" + app);
        // A second API with a path already in use is refused, with the path in the message.
        assertEquals("接口路径重复：/sysRole/query", error("/api/insert?name=Again&type=a1&path=/sysRole/query&parentId=" + app, ADMIN));
        // A menu type such as m1 is refused for an API.
        assertTrue(error("/api/insert?name=Bad&type=m1&path=/x&parentId=" + app, ADMIN).contains("type"));
        assertEquals(query, ok("/api/tree", ADMIN).get(0).get("children").get(0).get("id").asText());
        assertEquals(1, get("/api/search?keyword=Rol", ADMIN).get("total").asInt());
        // Deleting the root also removes its API child, leaving an empty tree.
        ok("/api/delete?id=" + app, ADMIN);
        assertEquals(0, ok("/api/tree", ADMIN).size());
    }

    @Test
    void actions() {
        String app = insert("/api/insert?name=malbolge&type=a0&path=malbolge");
        String api = insert("/api/insert?name=Roles&type=a1&path=/sysRole/query&parentId=" + app);
        String home = route("route-home", "/home");
        // An r0 action needs no value, while an r1 action refers to an API by id in value.
        String add = insert("/action/insert?parentId=" + home + "&label=add&type=r0");
        String see = insert("/action/insert?parentId=" + home + "&label=see&type=r1&value=" + api);
        // The parent of an action must be a route; the API root app is refused.
        assertEquals("未查找到路由：" + app, error("/action/insert?parentId=" + app + "&label=x&type=r0", ADMIN));
        // An r1 value must be an API id; giving the route id is refused.
        assertEquals("未查找到引用的接口：" + home, error("/action/insert?parentId=" + home + "&label=y&type=r1&value=" + home, ADMIN));

        JsonNode rows = get("/action/query?parentId=" + home, ADMIN).get("rows");
        assertEquals(2, rows.size());
        String clerk = role("clerk", null);
        // Only the r1 action see is granted to clerk.
        ok("/sysRoleAuth/attach?roleId=" + clerk + "&authId=" + see, ADMIN);
        // listByRole gives the role's actions under the route, with refPath taken from the path of
        // the API the action refers to.
        JsonNode listed = ok("/action/listByRole?roleId=" + clerk + "&parentId=" + home, ADMIN);
        assertEquals("/sysRole/query", listed.get(0).get("refPath").asText());
        assertEquals("clerk", ok("/action/actualListByRole?roleId=" + clerk + "&parentId=" + home, ADMIN).get(0).get("source").get(0).asText());
        // After deleting add, one action remains under the route.
        ok("/action/delete?id=" + add, ADMIN);
        assertEquals(1, get("/action/query?parentId=" + home, ADMIN).get("total").asInt());
    }

    @Test
    void permissionsOfTheSignedInUser() {
        String clerk = insert("/sysRole/insert?id=role-clerk&name=Clerk&label=clerk");
        // Maps role-clerk to the position pos-clerk through an allot-role row, which is how
        // ZHANGSAN comes to hold clerk.
        allotRoleService.save(SysAllotRole.builder().roleId(clerk).linkName("SSO_ROLE_MAPPING").linkId("pos-clerk").build());
        String sys = insert("/menu/insert?name=Sys&type=m0&url=/sys");
        String users = insert("/menu/insert?name=Users&type=m1&url=/sys/users&parentId=" + sys);
        insert("/menu/insert?name=Roles&type=m1&url=/sys/roles&parentId=" + sys);
        String home = route("route-home", "/home");
        insert("/action/insert?parentId=" + home + "&label=add&type=r0");
        // clerk is granted Users and the route, but not Roles and not the add action.
        ok("/sysRoleAuth/attach?roleId=" + clerk + "&authId=" + users + "," + home, ADMIN);

        // ADMIN sees both children of Sys without holding any role, while ZHANGSAN sees only the
        // granted Users.
        assertEquals(2, ok("/auth/menusTree", ADMIN).get(0).get("children").size());
        JsonNode own = ok("/auth/menusTree", ZHANGSAN).get(0);
        assertEquals(1, own.get("children").size());
        assertEquals("Users", own.get("children").get(0).get("name").asText());
        assertEquals("clerk", ok("/auth/queryRoles", ZHANGSAN).get(0).get("label").asText());
        // ADMIN holds no role rows, so its role list is empty even though its menus are not
        // limited.
        assertEquals(0, ok("/auth/queryRoles", ADMIN).size());
        assertEquals("Users", ok("/auth/queryTree?rootId=menus&type=menus", ZHANGSAN).get(0).get("children").get(0).get("name").asText());
        assertEquals("/home", ok("/auth/routesTree", ZHANGSAN).get(0).get("path").asText());
        // routeInfo has a key for each action label the caller may use: ADMIN gets add, while
        // ZHANGSAN holds the route but not add, so its object has no keys.
        assertTrue(ok("/auth/routeInfo?id=" + home, ADMIN).get(0).has("add"));
        assertEquals(0, ok("/auth/routeInfo?id=" + home, ZHANGSAN).get(0).size());
    }

    @Test
    void apiGrantedToOtherRolesOnlyIsRefused() {
        String clerk = insert("/sysRole/insert?id=role-clerk&name=Clerk&label=clerk");
        String other = role("other", null);
        String app = insert("/api/insert?name=malbolge&type=a0&path=malbolge");
        // /sysRole/all becomes an API path granted only to other.
        String api = insert("/api/insert?name=Roles&type=a1&path=/sysRole/all&parentId=" + app);
        ok("/sysRoleAuth/attach?roleId=" + other + "&authId=" + api, ADMIN);

        // ZHANGSAN holds clerk but not other, so the call is refused.
        JsonNode refused = get("/sysRole/all", ZHANGSAN);
        assertEquals(-106, refused.get("code").asInt());
        // The check has cached the path's granted role ids in the auth:apis hash as a JSON array,
        // here only other's id.
        assertEquals("[\"" + other + "\"]", RedisUtil.hash.get("auth:apis", "/sysRole/all"));
        ok("/sysRole/all", ADMIN);
        // A path that no API row names is open to every signed-in user.
        ok("/sysRole/query", ZHANGSAN);

        // Granting the root app to clerk covers its API child; auth:apis still lists only other
        // for the path, so it is deleted before the call is checked again.
        ok("/sysRoleAuth/attach?roleId=" + clerk + "&authId=" + app, ADMIN);
        RedisUtil.delete("auth:apis");
        ok("/sysRole/all", ZHANGSAN);
    }

    @Test
    void auditFieldsComeFromTheSession() {
        String clerk = insert("/sysRole/insert?id=role-clerk&name=Clerk&label=clerk");
        // ADMIN created the row and ZHANGSAN updated it, so the creator columns hold admin's
        // session values and the modifier columns hold zhangsan's.
        ok("/sysRole/update?id=" + clerk + "&name=Clerk2", ZHANGSAN);
        // toCamelKeysMap turns the snake-case column names into the camel-case keys read below.
        Map<String, Object> row = Db.selectOneBySql("SELECT * FROM sys_role WHERE id = ?", clerk).toCamelKeysMap();
        assertEquals("admin", row.get("xtLrrid"));
        assertEquals("管理员", row.get("xtLrrxm"));
        assertEquals("100000", row.get("xtLrrbmid"));
        assertEquals("zhangsan", row.get("xtZhxgrid"));
        assertEquals("一部", row.get("xtZhxgrbm"));
        assertEquals("0", row.get("xtZxbz"));
    }
}
