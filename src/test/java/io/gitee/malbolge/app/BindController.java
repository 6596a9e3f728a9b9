/*
 * Exposes four endpoints under /bind, open to any HTTP method, that return what was bound, so
 * BindTest can compare each reply with what it sent. The nested Item, Form, Keyed and Span types
 * give the binder lists of beans, a map of strings, a nested bean, a map with enum keys and a
 * record.
 */
package io.gitee.malbolge.app;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints whose parameters cover the shapes the request binder fills, for BindTest.
 */
@RestController
@RequestMapping("/bind")
public class BindController {

    @Data
    public static class Item {
        private String b;
        private Integer n;
    }

    @Data
    public static class Form {
        private String name;
        private List<Item> a;
        private Map<String, String> attrs;
        private Item item;
    }

    /**
     * A record has no setters, so binding has to construct it; components not given stay null.
     */
    public record Span(String from, String to) {
    }

    @Data
    public static class Keyed {
        private Map<TimeUnit, String> units;
        private Span span;
    }

    @RequestMapping("/values")
    public Object values(String name, Integer count, List<String> tags, @RequestParam(defaultValue = "7") Integer size) {
        // String.valueOf turns a missing value into the text null, so absence shows in the reply;
        // size stays a number and is 7 when not given.
        return Map.of("name", String.valueOf(name), "count", String.valueOf(count), "tags", String.valueOf(tags), "size", size);
    }

    @RequestMapping("/form")
    public Object form(Form form) {
        return form;
    }

    @RequestMapping("/keyed")
    public Object keyed(Keyed keyed) {
        return keyed;
    }

    @RequestMapping("/map")
    public Object map(Map<String, Object> map) {
        return map;
    }
}
