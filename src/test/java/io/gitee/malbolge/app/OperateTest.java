/*
 * Checks the operate log, tasks run on the application executor and operate classification against
 * the running application inherited from AppTest. Log tests make a request, then poll the captured
 * standard output until the expected text shows, since the entry may appear only some time after
 * the response. The test that changes the shared OperateLogConfig restores it in a finally block
 * so later tests see the original exclusions. Classification builds ApiResolver instances from
 * classpath XML and checks the types and codes each match yields, plus the errors for duplicate
 * and wrongly sized codes.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.collection.IterUtil;

import com.mybatisflex.core.row.Db;
import com.mybatisflex.core.row.Row;

import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.log.OperateLogCollector;
import io.gitee.malbolge.log.OperateLogConfig;
import io.gitee.malbolge.model.SqlRecord;
import io.gitee.malbolge.operate.ApiResolver;
import io.gitee.malbolge.operate.OperateInfo;
import io.gitee.malbolge.thread.ApiModule;

import jakarta.annotation.Resource;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Jobs 17, 18 and 19: the operate log with its SQL, the task context, and operate classification.
 */
@ExtendWith(OutputCaptureExtension.class)
class OperateTest extends AppTest {

    @Resource
    private OperateLogConfig logConfig;

    @Resource
    private AsyncTaskExecutor applicationTaskExecutor;

    @Resource
    private SysRoleService roleService;

    /**
     * Polls at most 50 times at 100 ms, about five seconds, and returns the whole output even when
     * the text never appears, so the caller's assertion carries the captured log as its failure
     * message.
     */
    private static String waitFor(CapturedOutput output, String text) throws InterruptedException {
        for (int i = 0; i < 50 && !output.getOut().contains(text); i++) {
            Thread.sleep(100);
        }
        return output.getOut();
    }

    @Test
    void requestIsLoggedWithItsSql(CapturedOutput output) throws Exception {
        ok("/sysRole/query?label=logged-label", ADMIN);
        // The query parameter shows in the logged SQL wrapped in percent signs, so waiting for it
        // means the SQL part of the entry has been written.
        String log = waitFor(output, "'%logged-label%'");
        assertTrue(log.contains("GET /sysRole/query (127.0.0.1)"), log);
        assertTrue(log.contains("--- SQL ---"), log);
        // The (?s) flag lets .* cross line breaks, so the statement line may sit anywhere in the
        // multi-line output; it must carry a numeric time and id and a p6spy MySQL data source.
        assertTrue(log.matches("(?s).*time: \\d+ +id: \\d+ +type: statement +ds: jdbc:p6spy:mysql:.*"), log);
        assertTrue(log.contains("by 管理员(admin)"), log);
    }

    @Test
    void actionExcludeDropsAPath(CapturedOutput output) throws Exception {
        // Keeps the current set so the finally block can put it back; the config bean is shared
        // with every other test in the context.
        Set<String> exclude = logConfig.getActionExclude();
        logConfig.setActionExclude(Set.of("/dict/**"));
        try {
            get("/dict/none.json", null);
            get("/logged/after", null);
            // Waiting for the later request gives the excluded one time to have been logged, had
            // it not been dropped.
            String log = waitFor(output, "GET /logged/after");
            assertTrue(log.contains("GET /logged/after"), log);
            assertFalse(log.contains("GET /dict/none.json"), log);
        } finally {
            logConfig.setActionExclude(exclude);
        }
    }

    @Test
    void taskRunsInAThreadContext() throws Exception {
        // Removes a row left by an earlier run so the single-row select below finds the one saved
        // here.
        Db.deleteBySql("DELETE FROM sys_role WHERE label = 'task'");
        SysRole role = new SysRole();
        role.setName("Task");
        role.setLabel("task");
        // The save runs on the application executor rather than the test thread, so the audit
        // fields it fills must come from the context that executor gives its tasks.
        Future<?> task = applicationTaskExecutor.submit(() -> roleService.save(role));
        // get() blocks until the save ends and rethrows any failure wrapped in an
        // ExecutionException.
        task.get();
        Row row = Db.selectOneBySql("SELECT * FROM sys_role WHERE label = ?", "task");
        // xt_lrsj must be filled and xt_zxbz set to "0" by the save itself, since the role object
        // above sets neither.
        assertNotNull(row.get("xt_lrsj"));
        assertEquals("0", row.getString("xt_zxbz"));
    }

    @Test
    void collectorWithoutTagsIsHandled() {
        // A collector built with nothing set must still send without throwing.
        assertDoesNotThrow(() -> OperateLogCollector.builder().build().send(false));
    }

    @Test
    void nestedCaptureKeepsTheOuterRecords() throws Exception {
        // An anonymous subclass is enough to reach captureSql; the empty body adds nothing.
        ApiModule module = new ApiModule() {
        };
        // The inner captureSql sits inside the outer one, and the outer result must still hold all
        // three count statements, so the nested call must neither take nor reset the outer
        // records.
        Iterable<SqlRecord> records = applicationTaskExecutor.submit(() -> module.captureSql(() -> {
            roleService.count();
            module.captureSql(() -> roleService.count());
            roleService.count();
        })).get();
        assertEquals(3, IterUtil.size(records));
    }

    @Test
    void operateClassification() {
        // Both files feed one resolver; match takes path, HTTP method and parameters, and returns
        // null when nothing fits.
        ApiResolver resolver = ApiResolver.create("classpath:operate/project.xml", "classpath:operate/module.xml");
        OperateInfo insert = resolver.match("/sysRole/insert", "POST", Map.of("name", "Clerk"));
        assertEquals("insert", insert.getType());
        assertEquals("100001101", insert.getModuleCode());
        assertEquals("100001101002", insert.getFunctionCode());
        // An update reached by GET with id and name still gets its own function code, distinct
        // from the insert's code ending in 002.
        OperateInfo update = resolver.match("/sysRole/update", "GET", Map.of("id", "1", "name", "Clerk"));
        assertEquals("100001101003", update.getFunctionCode());
        assertEquals("query", resolver.match("/sysRole/query", "GET", Map.of()).getType());
        assertEquals("100001001001", resolver.match("/dict/sex.json", "GET", Map.of()).getFunctionCode());
        // The same path with an unmatched method gives null, as do an unknown path and a resolver
        // built from a file that does not exist.
        assertNull(resolver.match("/sysRole/query", "DELETE", Map.of()));
        assertNull(resolver.match("/other", "GET", Map.of()));
        assertNull(ApiResolver.create("classpath:operate/absent.xml").match("/sysRole/query", "GET", Map.of()));

        // A third file whose module codes clash with the first two makes creation itself fail, not
        // a later match.
        RuntimeException duplicate = assertThrows(RuntimeException.class, () ->
                ApiResolver.create("classpath:operate/project.xml", "classpath:operate/module.xml", "classpath:operate/duplicate.xml"));
        assertTrue(duplicate.getMessage().contains("模块代码重复"), duplicate.getMessage());
        RuntimeException length = assertThrows(RuntimeException.class, () -> ApiResolver.create("classpath:operate/badcode.xml"));
        // The message must name the XPath of the bad attribute, the code of the first module in
        // the first operate element.
        assertTrue(length.getMessage().contains("/operate[1]/module[1]/@code，10应该为3位"), length.getMessage());
    }
}
