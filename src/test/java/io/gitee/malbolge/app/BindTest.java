/*
 * Calls the /bind endpoints with query strings and POST bodies and compares the JSON the binder
 * produced, taking the first element of rows each time. NESTED serves both as the expected reply
 * and as a request body, so the query-string form and the JSON body have to bind to the same Form.
 */
package io.gitee.malbolge.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.gitee.malbolge.util.JsonUtil;

import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

/**
 * Job 2: request data bound from the query, a form and a JSON body into simple values, beans, lists, maps
 * and nested names (BindController), and the binding error.
 */
class BindTest extends AppTest {

    private static final String NESTED = "{\"name\":\"n\",\"a\":[{\"b\":\"first\",\"n\":null},{\"b\":\"second\",\"n\":2}],"
            + "\"attrs\":{\"k\":\"v\"},\"item\":{\"b\":\"i\",\"n\":null}}";

    /**
     * Sends the body with the given content type and returns the first row, failing on a non-200
     * code just as ok does for GETs.
     */
    private JsonNode post(String path, String contentType, String body) {
        HttpRequest.Builder request = request(path, ADMIN).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        JsonNode result = JsonUtil.read(send(request).body());
        assertEquals(200, result.get("code").asInt(), result::toString);
        return result.get("rows").get(0);
    }

    @Test
    void simpleValuesListsAndDefaults() {
        JsonNode values = ok("/bind/values?name=a&count=3&tags=x&tags=y", ADMIN).get(0);
        assertEquals("a", values.get("name").asText());
        assertEquals("3", values.get("count").asText());
        assertEquals("[x, y]", values.get("tags").asText());
        assertEquals(7, values.get("size").asInt());
        // Without count the value is null, which the endpoint prints as the text null.
        assertEquals("null", ok("/bind/values", ADMIN).get(0).get("count").asText());
    }

    @Test
    void nestedNamesFromQueryFormAndJson() {
        // Brackets are percent-encoded; a[0] gets only b and item only b, so their n binds as
        // null, matching NESTED.
        assertEquals(NESTED, ok("/bind/form?name=n&a%5B0%5D.b=first&a%5B1%5D.b=second&a%5B1%5D.n=2&attrs.k=v&item.b=i", ADMIN).get(0).toString());
        assertEquals(NESTED, post("/bind/form", "application/json", NESTED).toString());
        // Numbers inside a JSON body bound into a Map come back as strings, here 1 and 2.
        assertEquals("[\"1\",\"2\"]", post("/bind/map", "application/json", "{\"x\":{\"y\":[1,2]}}").get("x").get("y").toString());
    }

    @Test
    void enumMapKeysAndUnsetRecords() {
        // The key SECONDS binds to the TimeUnit constant of that name, and span.to stays null
        // because only from is given.
        assertEquals("{\"units\":{\"SECONDS\":\"s\"},\"span\":{\"from\":\"a\",\"to\":null}}",
                ok("/bind/keyed?units.SECONDS=s&span.from=a", ADMIN).get(0).toString());
    }

    @Test
    void valueOfTheWrongTypeIsABindingError() {
        assertTrue(error("/bind/values?count=abc", ADMIN).contains("count"));
        // The error names the full nested path of the bad value, a[0].n.
        assertTrue(error("/bind/form?a%5B0%5D.n=abc", ADMIN).contains("a[0].n"));
        HttpRequest.Builder unreadable = request("/bind/map", ADMIN).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{bad"));
        // A body that isn't valid JSON gives code 500.
        assertEquals(500, JsonUtil.read(send(unreadable).body()).get("code").asInt());
    }
}
