/*
 * Beans name classes they must precede or follow, and sequence orders a list of such beans by
 * those constraints. filter expands a bean's declared types into the concrete classes present in
 * the list. sequence turns those classes into a graph of prerequisites and repeatedly emits a
 * class that has none left. All beans of one concrete class are emitted together, and ties follow
 * the order in which classes entered the graph, which starts from class-name order.
 */
package io.gitee.malbolge.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public interface Dependent<T> {

    /**
     * Classes that must come after this bean. The default null means none, and subclasses present
     * in the list also match.
     */
    default Set<Class<? extends T>> before() {
        return null;
    }

    /**
     * Classes that must come before this bean. The default null means none, and subclasses present
     * in the list also match.
     */
    default Set<Class<? extends T>> after() {
        return null;
    }

    /**
     * Maps each declared type to every class in all assignable to it, so an interface matches each
     * implementing class present. It drops the bean's own class so a bean never depends on itself.
     */
    private static <T> Stream<Class<?>> filter(T bean, Function<T, Set<Class<? extends T>>> function, Set<Class<?>> all) {
        Class<?> target = bean.getClass();
        Set<Class<? extends T>> types = function.apply(bean);
        if (types == null) {
            return Stream.empty();
        }
        return types.stream()
            .flatMap(type -> all.stream().filter(type::isAssignableFrom))
            .filter(type -> target != type);
    }

    /**
     * Sorts the given list in place, so it must be mutable, and returns a new list. Example: A
     * with after() {B} gives A->{B} and B->{}, so B is emitted first, then A. If every remaining
     * class still waits on another, the classes form a cycle and a RuntimeException names them.
     */
    static <T extends Dependent<T>> List<T> sequence(List<T> list) {
        // 按类名排序，使同级的顺序固定
        list.sort(Comparator.comparing(o -> o.getClass().getName()));
        // 分类：type -> items
        HashMap<Class<?>, List<T>> classify = new HashMap<>();
        for (T item : list) {
            Class<?> type = item.getClass();
            classify.computeIfAbsent(type, i -> new ArrayList<>()).add(item);
        }
        // 分析依赖：targets -> sources
        HashMap<Class<?>, Set<Class<?>>> depend = new LinkedHashMap<>();
        for (T item : list) {
            Class<?> type = item.getClass();
            filter(item, Dependent::before, classify.keySet())
                .forEach(target ->
                    depend.computeIfAbsent(target, i -> new HashSet<>()).add(type));
            filter(item, Dependent::after, classify.keySet())
                .forEach(target ->
                    depend.computeIfAbsent(type, i -> new HashSet<>()).add(target));
            // Gives each class a node even when it has no constraints; without it, its beans would
            // never be emitted.
            if (!depend.containsKey(type)) {
                depend.put(type, new HashSet<>());
            }
        }
        // 处理依赖
        ArrayList<T> result = new ArrayList<>();
        // Picks the first class in map order with no prerequisites and emits all its beans. It
        // then removes that class from every other class's prerequisite set.
        while (!depend.isEmpty()) {
            Class<?> type = depend.entrySet().stream()
                .filter(entry -> entry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("存在循环依赖：" + depend.keySet()));
            depend.remove(type);
            List<T> item = classify.remove(type);
            if (item != null) {
                result.addAll(item);
            }
            depend.values().forEach(values -> values.remove(type));
        }
        return result;
    }
}
