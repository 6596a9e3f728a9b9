/*
 * Serves the current session's authorization data: role lists, menu and route trees, and a route's
 * map of actions. Most endpoints load rows in full for a super user, or through the session's
 * roles via SysAuthService.queryByRoleIds. toTree shapes the rows into a single tree rooted at a
 * given id, and filter can cut subtrees out of it. Session positions stored under posIds resolve
 * to roles through the SSO_ROLE_MAPPING link.
 */
package io.gitee.malbolge.auth.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNodeConfig;
import cn.hutool.core.lang.tree.TreeUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.util.LambdaGetter;
import com.mybatisflex.core.util.LambdaUtil;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.model.ActionVo;
import io.gitee.malbolge.auth.model.MenuVo;
import io.gitee.malbolge.auth.model.RoleVo;
import io.gitee.malbolge.auth.model.RouteVo;
import io.gitee.malbolge.auth.service.SysAuthService;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.util.Mapping;
import io.gitee.malbolge.util.ModelUtil;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/auth")
public class AuthController extends BasicController {

    @Resource
    private SysAuthService authService;

    @Resource
    private SysRoleService roleService;

    /**
     * Builds one tree rooted at rootId from beans of any type, copying their properties into
     * nodes. The source key is removed from each node before the config's parent-id and weight
     * keys are passed to pureTree.
     */
    private <T> Tree<String> toTree(List<T> list, String rootId) {
        TreeNodeConfig config = ModelUtil.TREE_CONFIG;
        Tree<String> tree = TreeUtil.buildSingle(list, rootId, config, (item, node) -> {
            node.putAll(BeanUtil.beanToMap(item));
            node.remove("source");
        });
        ModelUtil.pureTree(tree, config.getParentIdKey(), config.getWeightKey());
        return tree;
    }

    /**
     * Walks the whole tree and records, for each node whose value in the field named by getRoot
     * appears in roots, that node's id. A later match for the same value overwrites an earlier
     * one. Results follow the order of roots, and values with no matching node are dropped.
     */
    private <T> List<Tree<String>> filter(Tree<String> tree, List<?> roots, LambdaGetter<T> getRoot) {
        String field = LambdaUtil.getFieldName(getRoot);
        HashMap<Object, String> map = new HashMap<>();
        tree.walk(node -> {
            Object value = node.get(field);
            if (roots.contains(value)) {
                map.put(value, node.getId());
            }
        });
        return roots.stream().map(map::get)
                .filter(CharSequenceUtil::isNotBlank)
                .map(tree::getNode)
                .toList();
    }

    @RequestMapping("/queryTree")
    public Object queryTree(@RequestParam String rootId, String type) {
        UserSession session = getSession();
        List<String> posIds = session.getAttr("posIds");
        // With no positions in the session there are no roles to resolve, so an empty list is
        // returned before any query.
        if (CollUtil.isEmpty(posIds)) {
            return List.of();
        }
        List<RoleVo> roles = roleService.queryByLinks(true, "SSO_ROLE_MAPPING", posIds);
        List<String> ids = roles.stream().map(SysRole::getId).toList();
        // type selects the tree. The route or menu root constant loads that kind of row with its
        // own mapping, while null or any other value uses the three-argument queryByRoleIds with a
        // null type list.
        List auths = switch (type) {
            case AUTH.ROUTE.ROOT -> {
                Mapping<RouteVo, SysAuth> mapping = authService.getRouteMapping();
                yield authService.queryByRoleIds(true, ids, List.of(AUTH.ROUTE.TYPES),
                        mapping.viewType(),
                        mapping.columns(),
                        RouteVo::getParentId,
                        mapping.columns());
            }
            case AUTH.MENU.ROOT -> {
                Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
                yield authService.queryByRoleIds(true, ids, List.of(AUTH.MENU.TYPES),
                        mapping.viewType(),
                        mapping.columns(),
                        MenuVo::getParentId,
                        mapping.columns());
            }
            case null, default -> authService.queryByRoleIds(true, ids, null);
        };
        // Only the children of rootId are returned, not the root node itself.
        return toTree(auths, rootId).getChildren();
    }

    @RequestMapping("/queryRoles")
    public Object queryRoles(boolean cascade) {
        UserSession session = getSession();
        List<String> posIds = session.getAttr("posIds");
        if (CollUtil.isEmpty(posIds)) {
            return List.of();
        }
        // cascade is passed to queryByLinks unchanged.
        return roleService.queryByLinks(cascade, "SSO_ROLE_MAPPING", posIds);
    }

    @RequestMapping("/menusTree")
    public Object menusTree(String root) {
        Mapping<MenuVo, SysAuth> mapping = authService.getMenuMapping();
        UserSession session = getSession();
        List<MenuVo> list;
        // Super users see every menu under AUTH.MENU.ROOT, and everyone else gets the menus
        // granted to their extended role ids.
        if (session.isSuperUser()) {
            list = authService.treeQuery()
                    .select(wrapper -> wrapper.select(mapping.columns()))
                    .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.MENU.TYPES)))
                    .doChildren(wrapper -> wrapper.eq(SysAuth::getParentId, AUTH.MENU.ROOT))
                    .listAs(mapping.viewType());
        } else {
            List<String> roleIds = session.getExtendRoleIds();
            list = authService.queryByRoleIds(true, roleIds, List.of(AUTH.MENU.TYPES),
                    mapping.viewType(), mapping.columns(),
                    MenuVo::getParentId,
                    mapping.columns());
        }
        Tree<String> tree = toTree(list, AUTH.MENU.ROOT);
        // root is a comma-separated list of menu urls. For example, root=a,b returns the subtree
        // whose url is a and then the one whose url is b, skipping either if it is absent. Without
        // root, all top-level menus are returned.
        List<String> roots = StrUtil.split(root, ',');
        if (CollUtil.isNotEmpty(roots)) {
            return filter(tree, roots, MenuVo::getUrl);
        }
        return tree.getChildren();
    }

    @RequestMapping("/routesTree")
    public Object routesTree() {
        Mapping<RouteVo, SysAuth> mapping = authService.getRouteMapping();
        UserSession session = getSession();
        List<RouteVo> list;
        // Uses the same super-user split as menusTree, applied to route types, and always returns
        // every top-level route.
        if (session.isSuperUser()) {
            list = authService.treeQuery()
                    .select(wrapper -> wrapper.select(mapping.columns()))
                    .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.ROUTE.TYPES)))
                    .doChildren(wrapper -> wrapper.eq(SysAuth::getParentId, AUTH.ROUTE.ROOT))
                    .listAs(mapping.viewType());
        } else {
            List<String> roleIds = session.getExtendRoleIds();
            list = authService.queryByRoleIds(true, roleIds, List.of(AUTH.ROUTE.TYPES),
                    mapping.viewType(), mapping.columns(),
                    RouteVo::getParentId,
                    mapping.columns());
        }
        return toTree(list, AUTH.ROUTE.ROOT).getChildren();
    }

    @RequestMapping("/routeInfo")
    public Object routeInfo(@RequestParam String id) {
        // Returns the action entries under route id as a map keyed by label, after joinActionRef
        // adds its join to the query.
        Mapping<ActionVo, SysAuth> mapping = authService.getActionMapping();
        UserSession session = getSession();
        QueryChain<SysAuth> query;
        if (session.isSuperUser()) {
            query = authService.queryChain()
                    .select(mapping.columns())
                    .in(SysAuth::getType, List.of(AUTH.ACTION.TYPES));
        } else {
            List<String> roleIds = session.getExtendRoleIds();
            query = authService.queryByRoleIds(roleIds, List.of(AUTH.ACTION.TYPES), mapping.columns());
        }
        // The parent filter is applied after either branch, so both super users and role-based
        // users are limited to this route's actions.
        query.eq(SysAuth::getParentId, id);
        authService.joinActionRef(query);
        return query.listAs(mapping.viewType()).stream()
                .collect(Collectors.toMap(ActionVo::getLabel, Function.identity(), (first, second) -> {
                    // Two actions with the same label under one route are reported with both ids,
                    // instead of one silently replacing the other in the map.
                    throw new BusinessException("重复的路由功能配置：" + first.getLabel() + " " + first.getId() + "、" + second.getId());
                }));
    }
}
