/*
 * Builds the common response as a map. Construction stamps the current time under "time", and the
 * static success and error factories set code 200 or 500. Each fluent setter goes through
 * entry(name, value), which puts the value into the wrapped HashMap and returns this so calls
 * chain. Getters read back through the private entry(name) with an unchecked cast, so a value
 * written with a different type fails only where the caller uses it. rows() normalises its
 * argument before storing it.
 */
package io.gitee.malbolge.model;

import cn.hutool.core.map.MapWrapper;
import cn.hutool.core.util.ArrayUtil;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mybatisflex.core.paginate.Page;

import java.io.Serial;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/** 接口通用返回 */
public class ApiResult extends MapWrapper<String, Object> {

    @Serial
    private static final long serialVersionUID = 1L;

    private static final String CODE = "code";

    private static final String MSG = "msg";

    private static final String ROWS = "rows";

    private static final String TIME = "time";

    private static final String HTTP = "http";

    private static final String STATUS = "status";

    private static final String TOTAL = "total";

    public ApiResult() {
        super(new HashMap<>());
        put(TIME, LocalDateTime.now());
    }

    /** 成功 200 */
    public static ApiResult success() {
        return new ApiResult().code(200);
    }

    /** 成功 200 */
    public static ApiResult success(String msg) {
        return success().msg(msg);
    }

    /** 成功 200 */
    public static ApiResult success(Object rows) {
        // success("ok") binds to the String overload and sets msg; success((Object) "ok") lands
        // here and stores rows as the one-element list ["ok"].
        return success().rows(rows);
    }

    /** 失败 500  */
    public static ApiResult error() {
        return new ApiResult().code(500);
    }

    /** 失败 500  */
    public static ApiResult error(String msg) {
        return error().msg(msg);
    }

    @SuppressWarnings("unchecked")
    private <T> T entry(String name) {
        return (T) get(name);
    }

    /** 状态码 */
    public ApiResult code(int code) {
        return entry(CODE, code);
    }

    /** 状态码 */
    public Integer code() {
        return entry(CODE);
    }

    /** 描述 */
    public ApiResult msg(String msg) {
        return entry(MSG, msg);
    }

    /** 描述 */
    public String msg() {
        return entry(MSG);
    }

    /** 列表 */
    public ApiResult rows(Object rows) {
        // Null is stored as is; a Page is unpacked into rows and total; arrays, collections and
        // ArrayNode are kept; any other single object becomes a one-element list.
        if (rows != null) {
            if (pageMybatisFlex(rows)) {
                return this;
            }

            if (!isArray(rows)) {
                rows = List.of(rows);
            }
        }
        return entry(ROWS, rows);
    }

    private boolean pageMybatisFlex(Object object) {
        try {
            if (!(object instanceof Page<?> page)) {
                return false;
            }
            long total = page.getTotalRow();
            // A negative total is not written, leaving any earlier total value in place or the key
            // absent.
            if (total >= 0) {
                total(total);
            }
            entry(ROWS, page.getRecords());
            return true;
        } catch (Throwable e) {
            // Any Throwable from the type check or the page reads is reported as false, so rows()
            // then handles the object as a plain value.
            return false;
        }
    }

    private boolean isArray(Object object) {
        if (ArrayUtil.isArray(object)) {
            return true;
        }
        if (object instanceof Collection) {
            return true;
        }
        try {
            return object instanceof ArrayNode;
        } catch (Throwable e) {
            return false;
        }
    }

    public ApiResult total(long total) {
        return entry(TOTAL, total);
    }

    public Long total() {
        return entry(TOTAL);
    }

    public ApiResult http(int http) {
        return entry(HTTP, http);
    }

    public Integer http() {
        return entry(HTTP);
    }

    public ApiResult status(int status) {
        return entry(STATUS, status);
    }

    public Integer status() {
        return entry(STATUS);
    }

    public ApiResult entry(String name, Object value) {
        put(name, value);
        return this;
    }

}
