/*
 * Tests dictionary administration and reading against data rebuilt before every test: sex, a list
 * with Male 1 and Female 2, and area, a tree with China CN over Beijing BJ and Shanghai SH and
 * Chaoyang CY under Beijing. The fields sex, area and china keep generated ids that tests pass
 * back to the endpoints, while lookups by value use codes such as BJ and CY. Reads go through
 * /dict with no cookie and through DictUtil called directly in the test thread.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.dict.util.DictUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 12 and 13: dictionary administration, and reading through /dict (open to everyone) and
 * DictUtil. sex is a list dictionary, area a tree.
 */
class DictTest extends AppTest {

    private String sex;

    private String area;

    private String china;

    private String insert(String path) {
        return ok(path, ADMIN).get(0).asText();
    }

    @BeforeEach
    void dictionaries() {
        // Both tables are emptied, so item orders and totals start from the rows inserted here.
        Db.deleteBySql("DELETE FROM sys_dict");
        Db.deleteBySql("DELETE FROM sys_dict_item");
        sex = insert("/sysDict/insert?label=sex&name=Sex&type=1");
        area = insert("/sysDict/insert?label=area&name=Area&type=2");
        insert("/sysDictItem/insert?dictId=" + sex + "&name=Male&value=1");
        insert("/sysDictItem/insert?dictId=" + sex + "&name=Female&value=2");
        // parentId=0 puts China at the top of the area tree, as the tree read below shows.
        china = insert("/sysDictItem/insert?dictId=" + area + "&name=China&value=CN&parentId=0");
        String beijing = insert("/sysDictItem/insert?dictId=" + area + "&name=Beijing&value=BJ&parentId=" + china);
        insert("/sysDictItem/insert?dictId=" + area + "&name=Shanghai&value=SH&parentId=" + china);
        insert("/sysDictItem/insert?dictId=" + area + "&name=Chaoyang&value=CY&parentId=" + beijing);
    }

    @Test
    void dictionaryAdministration() {
        // A second dictionary with label sex is refused, with the label in the message.
        assertTrue(error("/sysDict/insert?label=sex&name=Again&type=1", ADMIN).contains("sex"));
        assertTrue(error("/sysDict/insert?label=x&name=X&type=3", ADMIN).contains("type"));
        ok("/sysDict/update?id=" + sex + "&name=Gender", ADMIN);
        JsonNode page = get("/sysDict/query?name=Gend", ADMIN);
        assertEquals(1, page.get("total").asInt());
        assertEquals("sex", page.get("rows").get(0).get("label").asText());
        // Deleting sex leaves one dictionary and removes its items too.
        ok("/sysDict/delete?id=" + sex, ADMIN);
        assertEquals(1, get("/sysDict/query", ADMIN).get("total").asInt());
        assertEquals(0, get("/sysDictItem/query?dictId=" + sex, ADMIN).get("total").asInt());
    }

    @Test
    void itemAdministration() {
        // An item value already used in the same dictionary is refused.
        assertTrue(error("/sysDictItem/insert?dictId=" + sex + "&name=Again&value=2", ADMIN).contains("value"));
        assertTrue(error("/sysDictItem/insert?dictId=nope&name=X&value=9", ADMIN).contains("nope"));
        JsonNode items = get("/sysDictItem/query?dictId=" + sex, ADMIN).get("rows");
        // Items get order 1 and 2 in the order they were inserted.
        assertEquals(List.of(1, 2), List.of(items.get(0).get("order").asInt(), items.get(1).get("order").asInt()));
        String male = items.get(0).get("id").asText();
        String female = items.get(1).get("id").asText();
        // A second dictionary with its own top-level item, to show that sorting sex changes
        // nothing there.
        String color = insert("/sysDict/insert?label=color&name=Color&type=1");
        insert("/sysDictItem/insert?dictId=" + color + "&name=Red&value=R");
        // Moves Female to Male's place, so Female is listed first.
        ok("/sysDictItem/sortOrder?fromId=" + female + "&toId=" + male, ADMIN);
        assertEquals("Female", get("/sysDictItem/query?dictId=" + sex, ADMIN).get("rows").get(0).get("name").asText());
        // Top-level items of another dictionary keep their order.
        assertEquals(1, get("/sysDictItem/query?dictId=" + color, ADMIN).get("rows").get(0).get("order").asInt());
        ok("/sysDictItem/update?id=" + male + "&name=Man", ADMIN);
        // DictUtil returns the new name right after the update.
        assertEquals("Man", DictUtil.translate("sex", "1"));
        // Deleting an item deletes its subtree.
        ok("/sysDictItem/delete?id=" + china, ADMIN);
        assertEquals(0, get("/sysDictItem/query?dictId=" + area, ADMIN).get("total").asInt());
    }

    @Test
    void readingListAndTree() {
        // A .json read returns the whole dictionary: a flat list for sex, nested children for
        // area.
        JsonNode list = ok("/dict/sex.json", null);
        assertEquals("Female", list.get(1).get("name").asText());
        JsonNode tree = ok("/dict/area.json", null).get(0);
        assertEquals("CN", tree.get("value").asText());
        assertEquals("CY", tree.get("children").get(0).get("children").get(0).get("value").asText());

        assertEquals("Female", get("/dict/sex/search?keyword=Fem", null).get("rows").get(0).get("name").asText());
        JsonNode found = get("/dict/area/search?keyword=Chao", null).get("rows").get(0);
        assertEquals("CY", found.get("id").asText());
        // parents lists the ancestors' values, nearest first: BJ, then CN.
        assertEquals("[\"BJ\",\"CN\"]", found.get("parents").toString());
        // rootCode=BJ limits the search to BJ and its subtree, so the total is 2, BJ and CY.
        assertEquals(2, get("/dict/area/search?rootCode=BJ", null).get("total").asInt());

        assertEquals("BJ", ok("/dict/area/parents?value=CY", null).get(0).get("parents").get(0).get("value").asText());
        // CN has two children, BJ and SH.
        assertEquals(2, ok("/dict/area/children?parentCode=CN", null).size());
        assertEquals("Beijing", ok("/dict/area/translate?value=BJ", null).get(0).get("name").asText());
        assertEquals("字典不存在", error("/dict/none.json", null));
    }

    @Test
    void dictUtilForApplicationCode() {
        assertEquals("Female", DictUtil.translate("sex", "2"));
        assertEquals("Beijing", DictUtil.getDict("area", "BJ").getName());
        // getDictMap maps each requested value to its name.
        assertEquals(Map.of("1", "Male", "2", "Female"), DictUtil.getDictMap("sex", "1", "2"));
        assertEquals(2, DictUtil.getDictList("area", "BJ", "SH").size());
        String[] names = new String[1];
        // The translator splits 2,1,9 at commas, translates each part, keeps 9 as it is because no
        // item has that value, and passes the joined names to the callback when doTranslate runs.
        DictUtil.translator().put("sex", "2,1,9", name -> names[0] = name).doTranslate();
        assertEquals("Female,Male,9", names[0]);
    }
}
