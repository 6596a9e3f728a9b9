/*
 * Type handler that maps JsonNode properties to JSON text through JsonUtil; @SneakyThrows rethrows
 * its checked exceptions unchecked.
 */
package io.gitee.malbolge.orm;

import com.fasterxml.jackson.databind.JsonNode;
import com.mybatisflex.core.handler.BaseJsonTypeHandler;

import io.gitee.malbolge.util.JsonUtil;

import lombok.SneakyThrows;

class JsonNodeTypeHandler extends BaseJsonTypeHandler<JsonNode> {

    @Override
    @SneakyThrows
    protected JsonNode parseJson(String json) {
        return JsonUtil.read(json);
    }

    @Override
    @SneakyThrows
    protected String toJson(JsonNode object) {
        return JsonUtil.toString(object);
    }
}
