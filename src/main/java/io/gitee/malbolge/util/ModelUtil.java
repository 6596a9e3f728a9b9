/*
 * Helpers for Hutool trees and simple grouping: following parent links up to a root, stripping
 * keys from tree nodes, turning a forest into its leaves each carrying its ancestor chain, and
 * building maps from iterables. TREE_CONFIG holds the key names for id, parent, name, children and
 * weight.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNodeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 模型工具类
 */
@SuppressWarnings("JavadocReference")
public interface ModelUtil {

    TreeNodeConfig TREE_CONFIG = new TreeNodeConfig()
            .setIdKey("id")
            .setParentIdKey("parentId")
            .setNameKey("name")
            .setChildrenKey("children")
            .setWeightKey("order");

    /**
     * 跟踪节点至根节点
     *
     * @param self 自身
     * @param link 获取下一个节点(往上层走)
     */
    static <T> List<T> trace(T self, Function<T, T> link) {
        return trace(self, link, false);
    }

    /**
     * 跟踪节点至根节点
     *
     * @param self        自身
     * @param link        获取下一个节点(往上层走)
     * @param containSelf 是否包含自身
     */
    static <T> List<T> trace(T self, Function<T, T> link, boolean containSelf) {
        // Ancestors come nearest first: c with parent b and root a gives [b, a], or [c, b, a] with
        // containSelf. link must eventually return null, or the loop never ends.
        final var list = new ArrayList<T>();

        while (self != null) {
            if (containSelf) {
                containSelf = false;
                list.add(self);
            }
            // 上一级节点
            self = link.apply(self);

            // 收集
            if (self != null) {
                list.add(self);
            }
        }

        return list;
    }

    /**
     * 清除
     * <li> id</li>
     * <li> parentId</li>
     * <li> order</li>
     *
     * @param list 列表(根树)
     */
    static <T> List<Tree<T>> pureTree(List<Tree<T>> list) {
        // Null or empty input returns an immutable empty list; otherwise the same list comes back
        // with its nodes changed in place. Each root's own config names the id, parent id and
        // weight keys to remove.
        if (CollUtil.isEmpty(list)) {
            return List.of();
        }
        list.forEach(node -> {
            TreeNodeConfig config = node.getConfig();
            pureTree(node, config.getIdKey(), config.getParentIdKey(), config.getWeightKey());
        });
        return list;
    }

    /**
     * 清除指定属性
     *
     * @param list   列表(根树)
     * @param remove 去除属性
     */
    static <T> List<Tree<T>> pureTree(List<Tree<T>> list, String... remove) {
        if (CollUtil.isEmpty(list)) {
            return List.of();
        }
        // A call to pureTree(list) with no keys resolves to the overload above, not to this one.
        list.forEach(node -> pureTree(node, remove));
        return list;
    }

    /**
     * 清除指定属性
     *
     * @param node   结点(根树)
     * @param remove 去除属性
     */
    static <T> void pureTree(Tree<T> node, String... remove) {
        // walk visits the node and all its descendants, removing each key wherever it is present.
        node.walk((step) -> {
            for (String key : remove) {
                step.remove(key);
            }
        });
    }

    /**
     * 逆向树
     *
     * @param list 树列表
     */
    static <T> List<Tree<T>> reverseTree(List<Tree<T>> list) {
        final var leaf = new ArrayList<Tree<T>>();

        // Detaching each root makes trace stop there. Leaves are collected before any children are
        // removed, so the removals below do not change which nodes count as leaves.
        list.forEach(node -> {
            node.setParent(null);
            node.walk(step -> {
                if (CollUtil.isEmpty(step.getChildren())) {
                    leaf.add(step);
                }
            });
        });
        leaf.forEach(node -> {
            // 传递父目录
            final List<Tree<T>> trace = trace(node, Tree::getParent);

            // Each ancestor loses its children entry so that parents does not nest the whole tree
            // again; a root with no children is returned without a parents key.
            if (CollUtil.isNotEmpty(trace)) {
                trace.forEach(step -> {
                    // 清除子元素
                    TreeNodeConfig config = step.getConfig();
                    step.remove(config.getChildrenKey());
                });
                node.put("parents", trace);
            }
        });
        return leaf;
    }

    /**
     * @param key   键名
     * @param value 值名
     * @see ModelUtil#toMapList(java.lang.Iterable, java.util.function.Function, java.util.function.Function)
     */
    static <T, V> Map<String, V> toMap(Iterable<T> iterable, Function<T, String> key, Function<T, V> value) {
        var collect = new HashMap<String, V>();

        for (T each : iterable) {
            // putIfAbsent keeps the first value for each key, but a stored null counts as absent
            // and is replaced by a later value.
            collect.putIfAbsent(key.apply(each), value.apply(each));
        }
        return collect;
    }

    /**
     * 适用于多对一, 或者可能一对多
     *
     * @param key   键名
     * @param value 值名
     */
    static <T, V> Map<String, List<V>> toMapList(Iterable<T> iterable, Function<T, String> key, Function<T, V> value) {
        var collect = new HashMap<String, List<V>>();

        for (T each : iterable) {
            // Values are grouped per key in iteration order, and duplicates are kept.
            collect.computeIfAbsent(key.apply(each), k -> new ArrayList<>()).add(value.apply(each));
        }
        return collect;
    }

}
