/*
 * Serves the /menu endpoints that create, reorder, update, delete, page, search and build trees
 * over SysAuth rows limited to the menu types in AUTH.MENU.TYPES. Writes turn a MenuVo into a
 * SysAuth through the service's menu mapping and check the parent with checkDb inside a Db
 * transaction. Multi-level reads fetch a flat MenuVo list and rebuild the nesting with toTree,
 * rooted at AUTH.MENU.ROOT. The role trees add a role-auth id or a source role column to the
 * mapped columns before querying, and the actual tree also passes the rows through setupSource.
 */
package io.gitee.malbolge.auth.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.auth.model.AuthVo;
import io.gitee.malbolge.auth.model.MenuVo;
import io.gitee.malbolge.auth.service.SysAuthService;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.Mapping;
import io.gitee.malbolge.util.ModelUtil;
import io.gitee.malbolge.util.OrmUtil;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/menu")
public class MenuAuthController extends BasicController {

    @Resource
    private SysAuthService authService;

    @Resource
    private SysRoleService roleService;


    /**
     * 检查数据
     */
    private void checkDb(SysAuth auth) {

        // 检查父级
        String parentId = auth.getParentId();
        // A blank or root parent id skips the lookup, because a top-level item has no parent row.
        // Any other parent must exist with type SYSTEM or GROUP, so an item whose parent has
        // another type is rejected.
        if (StrUtil.isNotBlank(parentId) && !AUTH.MENU.ROOT.equals(parentId)) {
            boolean existsParent = authService.queryChain()
                    .eq(SysAuth::getId, parentId)
                    .in(SysAuth::getType, AUTH.MENU.TYPE.SYSTEM, AUTH.MENU.TYPE.GROUP)
                    .exists();
            // Thrown inside the caller's transaction, so the save or update that would follow
            // never runs.
            if (!existsParent) {
                throw new BusinessException("未查找到父级：" + parentId);
            }
        }
    }

    /**
     * 多层：新增
     */
    @RequestMapping("/insert")
    public Object insert(MenuVo menu) {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        SysAuth entity = mapping.to(menu, true);
        // The check, order assignment and save share one transaction, so a failed parent check
        // leaves nothing written.
        return Db.txWithResult(() -> {

            // 校验数据
            checkDb(entity);

            // 自动排序序号
            var bean = OrmUtil.autoOrder(
                    entity, SysAuth::getOrder,
                    SysAuth::getParentId
            );

            authService.save(bean);
            return bean.getId();
        });
    }

    /**
     * 多层：拖拽顺序
     */
    @RequestMapping("/sortOrder")
    public Object sortOrder(@RequestParam String fromId, @RequestParam String toId) {
        // OrmUtil gets the order and parent-id getters, and any order changes it writes commit or
        // roll back together.
        return Db.txWithResult(() ->
                OrmUtil.sortOrder(fromId, toId, SysAuth::getOrder, SysAuth::getParentId)
        );
    }

    /**
     * 多层：更新
     */
    @RequestMapping("/update")
    public Object update(MenuVo menu) {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        SysAuth entity = mapping.to(menu, false);
        return Db.txWithResult(() -> {

            // 校验数据
            checkDb(entity);

            // An update goes through the same parent check as an insert, then returns the result
            // of updateById.
            return authService.updateById(entity);
        });
    }

    /**
     * 多层：删除
     */
    @RequestMapping("/delete")
    public Object delete(MenuVo menu) {
        // The id must be non-blank before the service's list-based delete is called with a
        // single-element list.
        VerifyUtil.notBlank(menu::getId);
        return authService.deleteRelated(List.of(menu.getId()));
    }

    /**
     * 多层：查询
     */
    @RequestMapping("/query")
    public Object query(PageVo page, MenuVo menu) {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        // Only the name is matched with LIKE. Rows are sorted by order and then by id, so equal
        // order values still come back in a fixed sequence.
        return authService.pageAs(page.toPage(),
                mapping.query(menu, SqlOperators.of().set(MenuVo::getName, SqlOperator.LIKE))
                        // 过滤菜单栏
                        .in(SysAuth::getType, List.of(AUTH.MENU.TYPES))
                        .orderBy(SysAuth::getOrder, true)
                        .orderBy(SysAuth::getId, true),
                mapping.viewType()
        );
    }

    private List<Tree<String>> toTree(List<MenuVo> list) {

        // TreeUtil links nodes by parent id, starting from the ROOT value, and copies every MenuVo
        // property into its node as map entries.
        List<Tree<String>> tree = TreeUtil.build(
                list, AUTH.MENU.ROOT, ModelUtil.TREE_CONFIG, (menu, node) ->
                        node.putAll(BeanUtil.beanToMap(menu))
        );
        return ModelUtil.pureTree(tree, ModelUtil.TREE_CONFIG.getParentIdKey());
    }

    /**
     * 多层：无限树
     */
    @RequestMapping("/tree")
    public Object tree() {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        // Children are collected starting from top-level rows whose parent is ROOT. The filter
        // keeps only menu types, and the select limits the columns to the mapping's columns before
        // the flat list is nested.
        List<MenuVo> list = authService.treeQuery()
                .select(q -> q.select(mapping.columns()))
                .filter(q -> q.in(SysAuth::getType, List.of(AUTH.MENU.TYPES)))
                .doChildren(q -> q.eq(SysAuth::getParentId, AUTH.MENU.ROOT))
                .listAs(mapping.viewType());
        return toTree(list);
    }

    /**
     * 单层：子项
     */
    @RequestMapping("/children")
    public Object children(String parentId) {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        // A blank parentId falls back to ROOT. The parent id column is left out because every
        // returned row shares the requested value.
        return authService.queryChain()
                .select(mapping.exclude(MenuVo::getParentId))
                .eq(SysAuth::getParentId, StrUtil.blankToDefault(parentId, AUTH.MENU.ROOT))
                .in(SysAuth::getType, List.of(AUTH.MENU.TYPES))
                .orderBy(SysAuth::getOrder, true)
                .orderBy(SysAuth::getId, true)
                .listAs(mapping.viewType());
    }

    @RequestMapping("/search")
    public Object search(PageVo page, String rootId, String keyword) {
        // The paged search is ordered by order. Each search starts at the rootId row when one is
        // given, otherwise at every top-level row, and each result node gets the item's name as
        // text and its id.
        return authService.treeQuery()
                .search(SysAuth::getOrder, page.toPage(),
                        filter -> filter.in(SysAuth::getType, List.of(AUTH.MENU.TYPES)),
                        start -> {
                            if (StrUtil.isNotBlank(rootId))
                                start.eq(SysAuth::getId, rootId);
                            else
                                start.eq(SysAuth::getParentId, AUTH.MENU.ROOT);
                        },
                        where -> {
                            if (StrUtil.isNotBlank(keyword))
                                where.and((Consumer<QueryWrapper>) w -> w.like(SysAuth::getName, keyword).or(SysAuth::getUri).like(keyword));
                        },
                        (node, item, parent) -> {
                            node.setText(item.getName());
                            node.setId(item.getId());
                        }, SysAuth::getName, SysAuth::getUri
                );
    }

    /**
     * 多层：角色树
     */
    @RequestMapping("/treeByRole")
    public Object treeByRole(@RequestParam String roleId) {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        List<QueryColumn> select = new ArrayList<>();
        // The SysRoleAuth id is added ahead of the mapped columns, aliased as roleAuthId, so each
        // menu carries the id of its role link row.
        select.add(QueryMethods.column(SysRoleAuth::getId).as(AuthVo::getRoleAuthId));
        CollUtil.addAll(select, mapping.columns());

        List<MenuVo> all = authService.queryByRoleIds(true, List.of(roleId),
                List.of(AUTH.MENU.TYPES), mapping.viewType(),
                select, MenuVo::getParentId, mapping.columns()
        );
        return toTree(all);
    }

    /**
     * 多层：实际角色树
     */
    @RequestMapping("/actualTreeByRole")
    public Object actualTreeByRole(@RequestParam String roleId) {

        // roleId is a comma-separated list, for example "a,b" becomes [a, b].
        List<String> roleIds = StrUtil.split(roleId, StrUtil.COMMA);

        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        // The keys of sources, not the split roleIds themselves, are the role ids passed to the
        // query.
        Map<String, Set<String>> sources = roleService.querySources(roleIds);

        List<QueryColumn> select = new ArrayList<>();
        // The SysRole id is aliased as source, so each row records the role it was reached
        // through.
        select.add(QueryMethods.column(SysRole::getId).as(AuthVo::getSource));
        CollUtil.addAll(select, mapping.columns());

        List<MenuVo> list = authService.queryByRoleIds(true,
                sources.keySet(),
                List.of(AUTH.MENU.TYPES), mapping.viewType(),
                select, MenuVo::getParentId, mapping.columns()
        );

        // list is replaced by setupSource's result, built by menu id from sources, before it is
        // nested.
        list = authService.setupSource(list, sources, MenuVo::getId);
        return toTree(list);
    }

}
