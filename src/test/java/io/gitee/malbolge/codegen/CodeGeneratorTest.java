package io.gitee.malbolge.codegen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class CodeGeneratorTest {

    static final String URL = "jdbc:mysql://localhost:3306/malbolge";

    @Test
    void scratch() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "malbolge", "malbolge")) {
            c.createStatement().execute("DROP TABLE IF EXISTS cg_order");
            c.createStatement().execute("CREATE TABLE cg_order (id VARCHAR(32) PRIMARY KEY COMMENT '主键', title VARCHAR(100) COMMENT '标题', amount DECIMAL(10,2), content LONGTEXT, `order` INT, created DATETIME, xt_lrsj DATETIME, xt_lrrid VARCHAR(64), xt_zxbz VARCHAR(1)) COMMENT '订单'");
        }
        Path out = Files.createTempDirectory("gen");
        CodeGenerator.init(URL, "malbolge", "malbolge").basePackage("gen.demo").outputPath(out.toString()).table("cg_order").generate();
        try (var files = Files.walk(out)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                try { System.out.println("=== " + f + "\n" + Files.readString(f)); } catch (Exception e) { throw new RuntimeException(e); }
            });
        }
    }
}
