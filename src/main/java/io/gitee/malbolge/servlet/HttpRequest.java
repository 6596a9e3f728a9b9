/*
 * Wraps a servlet request so that parameter and part lookups read only this wrapper's own map and
 * list, which start empty, instead of the wrapped request. getParameterMap and getParts return
 * those live collections, so entries added through them are seen by every later lookup, including
 * getParameter, getParameterNames, getParameterValues and getPart.
 */
package io.gitee.malbolge.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求包装：参数和文件为 Complex.make 整理后的结果，初始为空
 */
class HttpRequest extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters = new LinkedHashMap<>();

    private final List<Part> parts = new ArrayList<>();

    HttpRequest(HttpServletRequest request) {
        super(request);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // A name mapped to an empty array counts as missing and yields null.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Collection<Part> getParts() {
        return parts;
    }

    @Override
    public Part getPart(String name) {
        // Returns the first part with that name, so later parts with the same name are never
        // returned here; a null name throws once any part exists.
        return parts.stream().filter(part -> name.equals(part.getName())).findFirst().orElse(null);
    }
}
