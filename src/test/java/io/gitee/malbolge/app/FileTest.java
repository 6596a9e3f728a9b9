/*
 * Uploads multipart bodies built by hand to /sysFile/upload and checks where the content is
 * stored: in object storage by default, or in the file_content column when FileConfig's mode is
 * set to db. Rows are read back with SQL by file name, objects through OssUtil, and content
 * through /sysFile/download. Only the sys_file rows are removed before each test.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.IoUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.mybatisflex.core.row.Db;
import com.mybatisflex.core.row.Row;

import io.gitee.malbolge.file.FileConfig;
import io.gitee.malbolge.oss.OssUtil;
import io.gitee.malbolge.util.JsonUtil;

import jakarta.annotation.Resource;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 14 and 15: files through /sysFile in object storage (s3rver) and in the table, and OssUtil.
 * The default bucket files is split into files0 and files1.
 */
class FileTest extends AppTest {

    /**
     * Separates the parts of each body; it must not occur in any part's content.
     */
    private static final String BOUNDARY = "malbolge-boundary";

    @Resource
    private FileConfig config;

    @BeforeEach
    void empty() {
        Db.deleteBySql("DELETE FROM sys_file");
    }

    /**
     * Uploads parts given as name, file name (null for a plain field) and content.
     */
    private JsonNode upload(String... parts) {
        StringBuilder body = new StringBuilder();
        // Takes three entries per part, so parts.length must be a multiple of three or the last
        // group throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parts.length; i += 3) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"');
            // A null file name makes a plain form field; a file name adds filename and a
            // text/plain content type.
            if (parts[i + 1] != null) {
                body.append("; filename=\"").append(parts[i + 1]).append("\"\r\nContent-Type: text/plain");
            }
            // A blank line ends the part's headers, and CRLF ends its content.
            body.append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
        }
        // The closing delimiter ends with two hyphens.
        body.append("--").append(BOUNDARY).append("--\r\n");
        HttpRequest.Builder request = request("/sysFile/upload", ADMIN)
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // Returns the whole result rather than rows, since the error tests read msg.
        return JsonUtil.read(send(request).body());
    }

    private Row row(String fileName) {
        // Each test uses file names of its own, so one row matches.
        return Db.selectOneBySql("SELECT * FROM sys_file WHERE file_name = ?", fileName);
    }

    @Test
    void filesInObjectStorage() {
        // One file under the field name file; the other two fields become linkName and linkId.
        assertEquals(200, upload("linkName", null, "demo", "linkId", null, "1", "file", "a.txt", "hello").get("code").asInt());
        // Two files in one request under indexed names; with a.txt they make the three rows
        // counted below.
        assertEquals(200, upload("linkName", null, "demo", "linkId", null, "2",
                "file[0]", "b.txt", "second", "file[1]", "c.txt", "third").get("code").asInt());
        Row a = row("a.txt");
        // A file in object storage has no content column; dxcc_id holds bucket, slash, object
        // name.
        assertNull(a.get("file_content"));
        String dxccId = a.getString("dxcc_id");
        // The object name is 32 word characters in files0 or files1, the split halves of the
        // default bucket.
        assertTrue(dxccId.matches("files[01]/\\w{32}"), dxccId);
        assertEquals("hello", IoUtil.readUtf8(OssUtil.get(dxccId.split("/")[0], dxccId.split("/")[1])));

        HttpResponse<String> download = send(request("/sysFile/download?id=" + a.getString("id"), ADMIN));
        assertEquals("hello", download.body());
        // A plain download is sent as an attachment, and preview=true makes it inline.
        assertTrue(download.headers().firstValue("Content-Disposition").orElseThrow().startsWith("attachment"));
        HttpResponse<String> preview = send(request("/sysFile/download?preview=true&id=" + a.getString("id"), ADMIN));
        assertTrue(preview.headers().firstValue("Content-Disposition").orElseThrow().startsWith("inline"));

        assertEquals(3, get("/sysFile/query", ADMIN).get("total").asInt());
        // fileName=c.t matches c.txt by part of its name, which was uploaded with linkId 2.
        JsonNode found = get("/sysFile/query?fileName=c.t", ADMIN).get("rows");
        assertEquals("2", found.get(0).get("linkId").asText());
        ok("/sysFile/delete?id=" + a.getString("id"), ADMIN);
        // After the delete, download fails with a message containing the id.
        assertTrue(error("/sysFile/download?id=" + a.getString("id"), ADMIN).contains(a.getString("id")));
    }

    @Test
    void uploadErrors() {
        // Without linkName the upload fails, and the message names the field.
        assertTrue(upload("linkId", null, "1", "file", "a.txt", "x").get("msg").asText().contains("linkName"));
        assertEquals("file必须上传", upload("linkName", null, "demo", "linkId", null, "1").get("msg").asText());
    }

    @Test
    void filesInTheTable() {
        // The mode lives in shared configuration, so the old value is put back in finally even
        // when the upload fails.
        Set<FileConfig.Mode> mode = config.getMode();
        config.setMode(Set.of(FileConfig.Mode.db));
        try {
            assertEquals(200, upload("linkName", null, "demo", "linkId", null, "1", "file", "d.txt", "in the table").get("code").asInt());
        } finally {
            config.setMode(mode);
        }
        Row d = row("d.txt");
        // In db mode no object is written, so dxcc_id is null and the bytes sit in file_content.
        assertNull(d.get("dxcc_id"));
        assertEquals("in the table", new String((byte[]) d.get("file_content"), StandardCharsets.UTF_8));
        assertEquals("in the table", send(request("/sysFile/download?id=" + d.getString("id"), ADMIN)).body());
    }

    @Test
    void ossUtilForApplicationCode() throws Exception {
        // public has no size, so the object keeps its bucket and name as given.
        OssUtil.put("public", "note.txt", new ByteArrayInputStream("note".getBytes()));
        assertEquals("note", IoUtil.readUtf8(OssUtil.get("public", "note.txt")));
        OssUtil.remove("public", "note.txt");
        // After removal, reading the object throws.
        assertThrows(Exception.class, () -> OssUtil.get("public", "note.txt"));
        // A bucket with a size is split by the name's hash; one without keeps its name.
        assertEquals("files0", OssUtil.hash(null, null, "note.txt"));
        assertEquals("public", OssUtil.hash(null, "public", "note.txt"));
    }
}
