/*
 * Static helpers that look up dictionary items, either by the label of their dictionary or by
 * dictionary id and parent id, and turn comma-separated stored values into display names. Lookups
 * by label go through queryByLabel, which matches item dictId against a subquery of dictionary ids
 * carrying that label. toMap then turns the rows into value-to-name maps. Translator batches
 * several fields: put records values and setters per label, then doTranslate runs one query per
 * label and writes the names back.
 */
package io.gitee.malbolge.dict.util;

import cn.hutool.core.lang.Pair;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.util.LambdaGetter;

import io.gitee.malbolge.dict.entity.SysDict;
import io.gitee.malbolge.dict.entity.SysDictItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface DictUtil {

    /**
     * Selects only the given item columns; getDict and the list methods pass none. If several
     * dictionaries share a label, all of their ids satisfy the IN subquery, so their items are
     * mixed.
     */
    @SafeVarargs
    private static QueryChain<SysDictItem> queryByLabel(String label, LambdaGetter<SysDictItem>... selects) {
        // 子查询：按 label 查出字典 id
        QueryWrapper in = QueryChain.create()
                .select(SysDict::getId)
                .from(SysDict.class)
                .eq(SysDict::getLabel, label);
        return QueryChain.of(SysDictItem.class)
                .select(selects)
                .in(SysDictItem::getDictId, in);
    }

    /**
     * Matches direct children only: items of one dictionary whose parentId equals the given
     * parentId.
     */
    @SafeVarargs
    private static QueryChain<SysDictItem> queryChildById(String dictId, String parentId, LambdaGetter<SysDictItem>... selects) {
        return QueryChain.of(SysDictItem.class)
                .select(selects)
                .eq(SysDictItem::getDictId, dictId)
                .eq(SysDictItem::getParentId, parentId);
    }

    /**
     * Items with a blank name or value are dropped; two kept items with the same value make
     * Collectors.toMap throw IllegalStateException.
     */
    private static Map<String, String> toMap(List<SysDictItem> items) {
        return items.stream()
                .filter(item -> StrUtil.isAllNotBlank(item.getName(), item.getValue()))
                .collect(Collectors.toMap(SysDictItem::getValue, SysDictItem::getName));
    }

    /// ======= 翻译工具 =======

    static String translate(String label, String value) {
        // The split pieces both filter the query and set the order of the output.
        String[] values = StrUtil.splitToArray(value, ",");
        Map<String, String> map = getDictMap(label, values);
        // For "1,2" where only "1" maps to "Male", the result is "Male,2", because unknown codes
        // are kept unchanged.
        return Stream.of(values).map(i -> map.getOrDefault(i, i)).collect(Collectors.joining(","));
    }

    /// ======= 字典项 =======

    static SysDictItem getDict(String label, String value) {
        return queryByLabel(label)
                .eq(SysDictItem::getValue, value)
                .one();
    }

    /**
     * 获取字典，返回 map。必填项为 value 和 name。
     */
    static Map<String, String> getDictMap(String label, String... values) {
        // With no values, an immutable empty map is returned and no query runs.
        if (ArrayUtil.isEmpty(values)) {
            return Map.of();
        }
        List<SysDictItem> list = queryByLabel(label, SysDictItem::getValue, SysDictItem::getName)
                .in(SysDictItem::getValue, (Object[]) values)
                .list();
        return toMap(list);
    }

    /**
     * 获取所有字典，返回 map。必填项为 value 和 name。
     */
    static Map<String, String> getDictMapAll(String label) {
        List<SysDictItem> list = queryByLabel(label, SysDictItem::getValue, SysDictItem::getName)
                .list();
        return toMap(list);
    }

    /**
     * Returns value-to-name pairs for the direct children of parentId in dictionary dictId, built
     * through the same blank filter as the label lookups.
     */
    static Map<String, String> getChildMapById(String dictId, String parentId) {
        List<SysDictItem> list = queryChildById(dictId, parentId, SysDictItem::getValue, SysDictItem::getName)
                .list();
        return toMap(list);
    }


    static List<SysDictItem> getDictList(String label, String... values) {
        // As in getDictMap, no values means an empty list and no query.
        if (ArrayUtil.isEmpty(values)) {
            return List.of();
        }
        return queryByLabel(label)
                .in(SysDictItem::getValue, (Object[]) values)
                .list();
    }

    static List<SysDictItem> getDictListAll(String label) {
        return queryByLabel(label)
                .list();
    }

    static List<SysDictItem> getChildListById(String dictId, String parentId) {
        return queryChildById(dictId, parentId).list();
    }

    static Translator translator() {
        return new Translator();
    }

    class Translator {
        /**
         * Keyed by label; each pair holds one field's split values and the setter that receives
         * its translated text.
         */
        private final Map<String, List<Pair<List<String>, Consumer<String>>>> map = new HashMap<>();

        private Translator() {
        }

        /**
         * The getter is called here, not in doTranslate, so later changes to the field are not
         * seen.
         */
        public Translator put(String label, Supplier<String> getter, Consumer<String> setter) {
            return put(label, getter.get(), setter);
        }

        public Translator put(String label, String value, Consumer<String> setter) {
            map.computeIfAbsent(label, s -> new ArrayList<>())
                    .add(Pair.of(StrUtil.split(value, ','), setter));
            return this;
        }

        @SuppressWarnings("DuplicatedCode")
        public void doTranslate() {
            map.forEach((label, pairs) -> {
                // One query per label with the distinct values of all its fields, so a code shared
                // by several fields is fetched once.
                List<SysDictItem> list = queryByLabel(label, SysDictItem::getValue, SysDictItem::getName)
                        .in(SysDictItem::getValue, pairs.stream().flatMap(p -> p.getKey().stream()).distinct().toList())
                        .list();
                Map<String, String> map = toMap(list);
                pairs.forEach(pair -> {
                    String name = pair.getKey().stream()
                            .map(i -> map.getOrDefault(i, i))
                            .collect(Collectors.joining(","));
                    // Each setter gets names joined in the field's own order, with unknown values
                    // unchanged; entries stay registered, so calling doTranslate again repeats
                    // every query and setter.
                    pair.getValue().accept(name);
                });
            });
        }
    }

}
