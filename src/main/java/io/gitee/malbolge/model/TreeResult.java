/*
 * Holds one tree node's query result as an ordered map, so id, text and parents appear as keys in
 * the order each was first set.
 */
package io.gitee.malbolge.model;

import java.util.LinkedHashMap;
import java.util.List;

/** 树节点的查询结果，按键值输出 */
public class TreeResult extends LinkedHashMap<String, Object> {

    public void setId(Object id) {
        put("id", id);
    }

    public Object getId() {
        return get("id");
    }

    public void setText(String text) {
        put("text", text);
    }

    public void setParents(List<Object> parents) {
        put("parents", parents);
    }
}
