/*
 * Serves read-only dictionary lookups, addressed by a dictionary's label in the path. Each
 * endpoint resolves the label through getDict, then branches on the type. List dictionaries are
 * answered with flat item queries. Tree dictionaries are answered with parent-linked queries or
 * with nested nodes built by toTree. parents and translate return an empty list for a blank value
 * before any lookup. An unknown type code or a missing label raises a BusinessException.
 */
package io.gitee.malbolge.dict.controller;

import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryWrapper;

import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.dict.consts.DICT;
import io.gitee.malbolge.dict.entity.SysDict;
import io.gitee.malbolge.dict.entity.SysDictItem;
import io.gitee.malbolge.dict.service.SysDictItemService;
import io.gitee.malbolge.dict.service.SysDictService;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.ModelUtil;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dict")
public class DictController extends BasicController {

    @Resource
    private SysDictService dictService;

    @Resource
    private SysDictItemService itemService;

    /**
     * Only id and type are selected because callers need just the id to filter items and the type
     * to pick a branch; a missing label stops the request instead of returning null.
     */
    private SysDict getDict(String label) {
        SysDict dict = dictService.queryChain()
                .eq(SysDict::getLabel, label)
                .select(SysDict::getId, SysDict::getType)
                .one();
        if (dict == null)
            throw new BusinessException("字典不存在");
        return dict;
    }

    /**
     * Builds Hutool trees with "0" as the root id, so items with parentId "0" become top-level
     * nodes and others hang under the node whose id equals their parentId; every item must
     * therefore carry id and parentId.
     */
    private List<Tree<String>> toTree(List<SysDictItem> list) {
        List<Tree<String>> tree = TreeUtil.build(list, "0", (entity, node) -> {
            node.setId(entity.getId());
            node.setParentId(entity.getParentId());
            node.setName(entity.getName());
            // The item value has no dedicated Tree field, so it is stored under the extra key
            // "value".
            node.put("value", entity.getValue());
        });
        return ModelUtil.pureTree(tree);
    }

    /**
     * Returns the whole dictionary, flat or nested by type; both branches sort by order and then
     * id, so equal order values still come out in a fixed sequence.
     */
    @RequestMapping("/{label}.json")
    public Object dict(@PathVariable String label) {
        SysDict dict = getDict(label);
        if (ObjUtil.equals(dict.getType(), DICT.TYPE.LIST)) {
            return itemService.queryChain()
                    .eq(SysDictItem::getDictId, dict.getId())
                    .select(
                            SysDictItem::getName,
                            SysDictItem::getValue,
                            SysDictItem::getDictId
                    )
                    .orderBy(SysDictItem::getOrder, true)
                    .orderBy(SysDictItem::getId, true)
                    .list();
        } else if (ObjUtil.equals(dict.getType(), DICT.TYPE.TREE)) {
            // id and parentId are selected here, unlike the list branch, because toTree links
            // nodes through them.
            List<SysDictItem> all = itemService.queryChain()
                    .eq(SysDictItem::getDictId, dict.getId())
                    .select(
                            SysDictItem::getName,
                            SysDictItem::getValue,
                            SysDictItem::getId,
                            SysDictItem::getParentId
                    )
                    .orderBy(SysDictItem::getOrder, true)
                    .orderBy(SysDictItem::getId, true)
                    .list();
            return this.toTree(all);
        } else {
            throw new BusinessException("未知字典类型：" + dict.getType());
        }
    }

    /**
     * Paged picker search: keyword filters by name or value, rootCode applies only to tree
     * dictionaries, and pageVo supplies the page for both branches.
     */
    @RequestMapping("/{label}/search")
    public Object search(@PathVariable String label, String rootCode, String keyword, PageVo pageVo) {
        final SysDict dict = getDict(label);
        if (ObjUtil.equals(dict.getType(), DICT.TYPE.LIST)) {
            QueryChain<SysDictItem> query = itemService.queryChain()
                    .select(
                            SysDictItem::getName,
                            SysDictItem::getValue
                    )
                    .eq(SysDictItem::getDictId, dict.getId())
                    .orderBy(SysDictItem::getOrder, true)
                    .orderBy(SysDictItem::getId, true);
            if (StrUtil.isNotBlank(keyword)) {
                // Wrapping the name-or-value match in its own group keeps the OR inside
                // parentheses, so it cannot bypass the dictId condition.
                query.and((Consumer<QueryWrapper>) item -> item.like(SysDictItem::getName, keyword)
                        .or(SysDictItem::getValue)
                        .like(keyword));
            }
            return query.page(pageVo.toPage());
        } else if (ObjUtil.equals(dict.getType(), DICT.TYPE.TREE)) {
            return itemService.treeQuery()
                    .search(
                            SysDictItem::getOrder,
                            pageVo.toPage(),
                            filter -> filter.eq(SysDictItem::getDictId, dict.getId()),
                            start -> {
                                // 对于空根节点，使用根节点查询
                                if (StrUtil.isBlank(rootCode)) {
                                    start.eq(SysDictItem::getParentId, "0");
                                } else {
                                    // A non-blank rootCode is matched against the item value, the
                                    // same key the mapper below puts into node ids, so a node id
                                    // returned earlier can be passed back as rootCode.
                                    start.eq(SysDictItem::getValue, rootCode);
                                }
                            },
                            where -> {
                                if (StrUtil.isNotBlank(keyword)) {
                                    where.and((Consumer<QueryWrapper>) item -> item.like(SysDictItem::getName, keyword)
                                            .or(SysDictItem::getValue)
                                            .like(keyword));
                                }
                            },
                            (node, item, parent) -> {
                                // 自定义返回字段
                                node.setText(item.getName());
                                // Node ids are item values, not primary keys: an item named "Red"
                                // with value "r" reaches the client as text "Red", id "r".
                                node.setId(item.getValue());
                            },
                            SysDictItem::getName,
                            SysDictItem::getValue
                    );
        } else {
            throw new BusinessException("未知字典类型：" + dict.getType());
        }
    }

    /**
     * Returns ancestors of the given values for tree dictionaries; list dictionaries have no
     * hierarchy, so they yield an empty list, as a blank value does.
     */
    @RequestMapping("/{label}/parents")
    public Object parents(@PathVariable String label, String value) {
        if (StrUtil.isBlank(value)) {
            return List.of();
        }

        // value may hold several comma-separated values, e.g. "a,b" becomes "a" and "b".
        List<String> values = StrUtil.split(value, ',');
        SysDict dict = getDict(label);
        if (ObjUtil.equals(dict.getType(), DICT.TYPE.LIST)) {
            return List.of();
        } else if (ObjUtil.equals(dict.getType(), DICT.TYPE.TREE)) {
            // doParents is seeded with the items whose value is in the list, and filter keeps the
            // query inside this dictionary; the rows are nested by toTree and then passed to
            // ModelUtil.reverseTree.
            var all = itemService.treeQuery()
                    .select(item -> item
                            .select(
                                    SysDictItem::getName,
                                    SysDictItem::getValue
                            ))
                    .filter(item -> item.eq(SysDictItem::getDictId, dict.getId()))
                    .doParents(item -> item.in(SysDictItem::getValue, values))
                    .list();
            List<Tree<String>> tree = toTree(all);
            return ModelUtil.reverseTree(tree);
        } else {
            throw new BusinessException("未知字典类型：" + dict.getType());
        }
    }

    /**
     * Lists one level of items for cascading selects; name and value filters apply to both types,
     * and tree dictionaries are further limited to children of parentCode or to top-level items.
     */
    @RequestMapping("/{label}/children")
    public Object children(@PathVariable String label, String name, String value, String parentCode) {
        SysDict dict = getDict(label);
        QueryChain<SysDictItem> query = itemService.queryChain()
                .select(
                        SysDictItem::getName,
                        SysDictItem::getValue
                )
                .eq(SysDictItem::getDictId, dict.getId())
                .orderBy(SysDictItem::getOrder, true)
                .orderBy(SysDictItem::getId, true);

        // The third argument makes each LIKE conditional, so a blank name or value adds no filter.
        query.like(SysDictItem::getName, name, StrUtil.isNotBlank(name));
        query.like(SysDictItem::getValue, value, StrUtil.isNotBlank(value));
        if (ObjUtil.equals(dict.getType(), DICT.TYPE.LIST)) {
            return query.list();
        } else if (ObjUtil.equals(dict.getType(), DICT.TYPE.TREE)) {
            // parentCode 不为空时，以子查询附加查询条件
            if (StrUtil.isBlank(parentCode)) {
                query.eq(SysDictItem::getParentId, "0");
            } else {
                // The subquery selects ids of items whose value equals parentCode without
                // filtering by dictionary, but the outer dictId condition still limits returned
                // rows to this dictionary.
                QueryWrapper in = itemService.query()
                        .select(SysDictItem::getId)
                        .from(SysDictItem.class)
                        .eq(SysDictItem::getValue, parentCode);
                query.in(SysDictItem::getParentId, in);
            }
            return query.list();
        } else {
            throw new BusinessException("未知字典类型：" + dict.getType());
        }
    }

    /**
     * Maps comma-separated values to their names for either type; unmatched values are simply
     * absent, and no order is imposed.
     */
    @RequestMapping("/{label}/translate")
    public Object translate(@PathVariable String label, String value) {

        if (StrUtil.isBlank(value)) {
            return List.of();
        }

        List<String> values = StrUtil.split(value, ',');
        SysDict dict = getDict(label);
        QueryChain<SysDictItem> query = itemService.queryChain()
                .select(
                        SysDictItem::getName,
                        SysDictItem::getValue
                )
                .eq(SysDictItem::getDictId, dict.getId())
                .in(SysDictItem::getValue, values);
        return query.list();
    }

}
