/*
 * Runs the code generator against tables it creates over plain JDBC in a local MySQL schema and
 * reads the generated sources back from a temporary directory. Each test drops and recreates its
 * tables first, so runs do not depend on leftover schema. The tests check entity fields and
 * annotations, the choice of base class, the merge of a changed table into a hand-edited entity,
 * and the messages for a missing table and an unsupported column type.
 */
package io.gitee.malbolge.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.malbolge.basic.entity.DeleteReasonEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 16: the code generator on a table of the local database.
 */
class CodeGeneratorTest {

    private static final String URL = "jdbc:mysql://localhost:3306/malbolge_test";

    @TempDir
    Path out;

    @SneakyThrows
    private static void sql(String... statements) {
        // Opens a new connection per call, closed by try-with-resources; statements run in the
        // given order and any SQLException escapes unchecked through @SneakyThrows.
        try (Connection connection = DriverManager.getConnection(URL, "malbolge", "malbolge")) {
            for (String statement : statements) {
                connection.createStatement().execute(statement);
            }
        }
    }

    private CodeGenerator.Builder generator() {
        // Each generator writes under the per-test temporary directory with package gen.demo, so
        // sources land in gen/demo/<kind>/.
        return CodeGenerator.init(URL, "malbolge", "malbolge").basePackage("gen.demo").outputPath(out.toString());
    }

    @SneakyThrows
    private String source(String kind, String name) {
        // For kind entity and name CgOrder this reads gen/demo/entity/CgOrder.java, following the
        // package path set in generator().
        return Files.readString(out.resolve("gen/demo/" + kind + "/" + name + ".java"));
    }

    private static void orderTable() {
        // The table mixes a commented key, a LONGTEXT column, a column named with the reserved
        // word order, a DATETIME column and three audit columns.
        sql("DROP TABLE IF EXISTS cg_order",
                "CREATE TABLE cg_order (id VARCHAR(32) PRIMARY KEY COMMENT '主键', title VARCHAR(100) COMMENT '标题',"
                        + " content LONGTEXT, `order` INT, created DATETIME,"
                        + " xt_lrsj DATETIME, xt_lrrid VARCHAR(64), xt_zxbz VARCHAR(1)) COMMENT '订单'");
    }

    @Test
    void generatesEntityMapperServiceAndController() {
        orderTable();
        generator().table("cg_order").generate();
        String entity = source("entity", "CgOrder");
        assertTrue(entity.contains("@Table(\"cg_order\")"), entity);
        assertTrue(entity.contains("public class CgOrder extends SysFieldEntity"), entity);
        // The string key gets the UUID generator; the expected text also fixes a newline and
        // four-space indent after the annotation.
        assertTrue(entity.contains("@Id(keyType = KeyType.Generator, value = KeyGenerators.uuid)\n    private String id;"), entity);
        assertTrue(entity.contains("@Column(isLarge = true)\n    private String content;"), entity);
        assertTrue(entity.contains("private Integer order;"), entity);
        assertTrue(entity.contains("private LocalDateTime created;"), entity);
        // Audit columns come from the base class; its columns the table lacks are ignored.
        assertFalse(entity.contains("private LocalDateTime xtLrsj;"), entity);
        // xtLrip belongs to the base class but the table has no matching column, so it is emitted
        // marked ignore.
        assertTrue(entity.contains("@Column(ignore = true)\n    private String xtLrip;"), entity);
        assertTrue(source("mapper", "CgOrderMapper").contains("interface CgOrderMapper extends BasicMapper<CgOrder>"));
        assertTrue(source("service", "CgOrderService").contains("class CgOrderService extends BasicService<CgOrderMapper, CgOrder>"));
        assertTrue(source("controller", "CgOrderController").contains("@RequestMapping(\"/cgOrder\")"));
    }

    @Test
    void baseClassIsChosenFromTheColumns() {
        // With a BIGINT auto-increment key and no audit columns, the entity falls back to
        // BasicEntity with an Auto key.
        sql("DROP TABLE IF EXISTS cg_plain", "CREATE TABLE cg_plain (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(10), price FLOAT)");
        generator().table("cg_plain").generate();
        String plain = source("entity", "CgPlain");
        assertTrue(plain.contains("public class CgPlain extends BasicEntity"), plain);
        assertTrue(plain.contains("@Id(keyType = KeyType.Auto)\n    private Long id;"), plain);
        assertTrue(plain.contains("private Float price;"), plain);

        // From another base class up, the highest class that still maps as many columns wins.
        sql("DROP TABLE IF EXISTS cg_log", "CREATE TABLE cg_log (id VARCHAR(32) PRIMARY KEY, xt_timestamp DATETIME, xt_zxbz VARCHAR(1))");
        // superClass sets where the search starts; this table has only a key plus xt_timestamp and
        // xt_zxbz.
        generator().superClass(DeleteReasonEntity.class).table("cg_log").generate();
        String log = source("entity", "CgLog");
        assertTrue(log.contains("public class CgLog extends LogicDeleteEntity"), log);
    }

    @Test
    @SneakyThrows
    void changedTableIsMergedIntoTheEntity() {
        orderTable();
        generator().table("cg_order").generate();
        Path file = out.resolve("gen/demo/entity/CgOrder.java");
        // Hand-written members added before the final brace, an ignored two-name field and a
        // method, which the second run must keep.
        String kept = "    @Column(ignore = true)\n    private String tagA, tagB;\n\n    public String label() {\n        return title;\n    }\n}\n";
        // The pattern matches the final closing brace with trailing whitespace, so the kept text,
        // which ends with its own brace, closes the class.
        Files.writeString(file, Files.readString(file).replaceFirst("}\\s*$", "\n" + kept));
        // Adds remark and drops created between the two runs, so the merge must both add and
        // remove fields.
        sql("ALTER TABLE cg_order ADD COLUMN remark VARCHAR(200), DROP COLUMN created");
        generator().table("cg_order").generate();
        String entity = source("entity", "CgOrder");
        assertTrue(entity.contains("private String remark;"), entity);
        // No text "created" may remain anywhere, whether as field, import or comment.
        assertFalse(entity.contains("created"), entity);
        assertTrue(entity.contains("public String label()"), entity);
        // Equal first and last index means the kept field is not written twice by the merge.
        assertEquals(entity.indexOf("tagA, tagB"), entity.lastIndexOf("tagA, tagB"), entity);
    }

    @Test
    void reportsTheErrorsItChecks() {
        // A table that does not exist makes generate() fail with a message naming it.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> generator().table("cg_none").generate());
        assertTrue(missing.getMessage().contains("表不存在：cg_none"), missing.getMessage());
        // The INET6 column must make generation fail with the unsupported JDBC type message.
        sql("DROP TABLE IF EXISTS cg_odd", "CREATE TABLE cg_odd (id VARCHAR(32) PRIMARY KEY, place INET6)");
        RuntimeException odd = assertThrows(RuntimeException.class, () -> generator().table("cg_odd").generate());
        assertTrue(odd.getMessage().contains("不支持的jdbc类型"), odd.getMessage());
    }
}
