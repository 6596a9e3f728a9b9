/*
 * Serves the HTTP endpoints that maintain and read the tree of API authorization records, which
 * are SysAuth rows limited to the AUTH.API.TYPES types. Writes run checkDb inside a transaction.
 * checkDb climbs the ancestor chain with getRoot to enforce the layering of app, group and API
 * node types, and it checks that uri values are unique. Read endpoints select columns through the
 * service's API mapping and convert the rows to ApiVo. Tree views then pass those rows through
 * toTree.
 */
package io.gitee.malbolge.auth.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeUtil;
import cn.hutool.core.util.ObjUtil;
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
import io.gitee.malbolge.auth.model.ApiVo;
import io.gitee.malbolge.auth.model.AuthVo;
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
@RequestMapping("/api")
public class ApiAuthController extends BasicController {

    @Resource
    private SysAuthService authService;

    @Resource
    private SysRoleService roleService;

    /**
     * Loads the ancestor chain of node id, keeping only API-type rows, and checks each link's
     * type. The link whose parent is AUTH.API.ROOT must be an app, the node itself must be an API
     * when self is true, and every other link must be a group. It returns the id of the last row
     * in the chain, which checkDb uses as the root that scopes path uniqueness.
     */
    private String getRoot(String id, boolean self) {
        List<SysAuth> parents = authService.treeQuery()
                .select(wrapper -> wrapper.select(SysAuth::getUri, SysAuth::getName, SysAuth::getType))
                .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.API.TYPES)))
                .doParents(wrapper -> wrapper.eq(SysAuth::getId, id))
                .list();
        // An empty chain means the id does not exist or is not of an API type, so the call fails
        // instead of returning a null root.
        if (parents.isEmpty()) {
            throw new BusinessException("未找到节点：" + id);
        }
        // For example, with self true and a chain of app, group and api, the three rows must be
        // APP, GROUP and API. With self false, the node passed in must itself be an app or group,
        // so a new node can only be placed under one of those.
        for (SysAuth parent : parents) {
            if (AUTH.API.ROOT.equals(parent.getParentId())) {
                VerifyUtil.checkEnum("节点" + parent.getName() + "的类型", parent.getType(), new String[]{AUTH.API.TYPE.APP});
            } else if (self && ObjUtil.equals(parent.getId(), id)) {
                VerifyUtil.checkEnum("节点" + parent.getName() + "的类型", parent.getType(), new String[]{AUTH.API.TYPE.API});
            } else {
                VerifyUtil.checkEnum("节点" + parent.getName() + "的类型", parent.getType(), new String[]{AUTH.API.TYPE.GROUP});
            }
        }
        return parents.getLast().getId();
    }

    /**
     * Validates an entity before insert or update, inside the caller's transaction. A non-root
     * parent must sit on a valid chain. A non-blank uri must be unique across all apps for an app
     * node, and within its root's subtree for an API node.
     */
    private void checkDb(SysAuth auth) {
        String rootId = null;
        String parentId = auth.getParentId();
        // Only a real parent is climbed, so a top-level node leaves rootId null.
        if (StrUtil.isNotBlank(parentId) && !AUTH.API.ROOT.equals(parentId)) {
            rootId = getRoot(parentId, false);
        }
        if (StrUtil.isNotBlank(auth.getUri())) {
            String id = auth.getId();
            boolean update = StrUtil.isNotBlank(id);
            String type = auth.getType();
            // On update the stored type is read back, so the type sent by the client cannot decide
            // which uniqueness rule applies.
            if (update) {
                type = authService.queryChain().select(SysAuth::getType).eq(SysAuth::getId, id).objAs(String.class);
            }
            // On insert the id is blank and the ne condition is switched off by its update flag.
            // On update the row itself is excluded, so saving an unchanged uri does not count as a
            // duplicate.
            if (AUTH.API.TYPE.APP.equals(type)) {
                // 唯一
                if (authService.queryChain().eq(SysAuth::getType, AUTH.API.TYPE.APP)
                        .eq(SysAuth::getUri, auth.getUri())
                        .ne(SysAuth::getId, id, update)
                        .exists()) {
                    throw new BusinessException("接口应用标识重复：" + auth.getUri());
                }
            } else if (AUTH.API.TYPE.API.equals(type)) {
                // 一个根节点下唯一
                if (StrUtil.isBlank(rootId) && update) {
                    // 编辑
                    rootId = getRoot(id, true);
                }
                // Copied into an effectively final local because rootId is reassigned above and
                // the lambda below cannot capture it.
                String targetId = rootId;
                if (authService.treeQuery()
                        .select(wrapper -> wrapper.select(SysAuth::getUri))
                        .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.API.TYPES)))
                        .doChildren(wrapper -> wrapper.eq(SysAuth::getParentId, targetId))
                        .where(wrapper -> wrapper.eq(SysAuth::getUri, auth.getUri())
                                .ne(SysAuth::getId, id, update))
                        .exists()) {
                    throw new BusinessException("接口路径重复：" + auth.getUri());
                }
            } else {
                // Any other type, including a group, may not carry a uri.
                throw new BusinessException("类型" + type + "不支持设置path");
            }
        }
    }

    /**
     * Maps the request with flag true. It then runs the check, the order assignment and the save
     * in one transaction, so a failing check leaves nothing written. It returns the saved row's
     * id.
     */
    @RequestMapping("/insert")
    public Object insert(ApiVo api) {
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        SysAuth entity = mapping.to(api, true);
        return Db.txWithResult(() -> {
            checkDb(entity);
            // Assigns the order value relative to the rows that share the same parentId.
            SysAuth bean = OrmUtil.autoOrder(entity, SysAuth::getOrder, SysAuth::getParentId);
            authService.save(bean);
            return bean.getId();
        });
    }

    /**
     * Moves fromId relative to toId using the order and parentId columns, inside one transaction.
     */
    @RequestMapping("/sortOrder")
    public Object sortOrder(@RequestParam String fromId, @RequestParam String toId) {
        return Db.txWithResult(() -> OrmUtil.sortOrder(fromId, toId, SysAuth::getOrder, SysAuth::getParentId));
    }

    /**
     * Maps with flag false, then validates and updates by id in one transaction, and returns the
     * result of updateById.
     */
    @RequestMapping("/update")
    public Object update(ApiVo api) {
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        SysAuth entity = mapping.to(api, false);
        return Db.txWithResult(() -> {
            checkDb(entity);
            return authService.updateById(entity);
        });
    }

    /**
     * Requires an id and passes it to deleteRelated as a one-element list.
     */
    @RequestMapping("/delete")
    public Object delete(ApiVo api) {
        VerifyUtil.notBlank(api::getId);
        return authService.deleteRelated(List.of(api.getId()));
    }

    /**
     * Pages API-type rows, matching name and path with LIKE. Results are sorted by order and then
     * by id, so rows with equal order values still page in a fixed sequence.
     */
    @RequestMapping("/query")
    public Object query(PageVo page, ApiVo api) {
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        return authService.pageAs(page.toPage(), mapping.query(api, SqlOperators.of()
                        .set(ApiVo::getName, SqlOperator.LIKE)
                        .set(ApiVo::getPath, SqlOperator.LIKE))
                        .in(SysAuth::getType, List.of(AUTH.API.TYPES))
                        .orderBy(SysAuth::getOrder, true)
                        .orderBy(SysAuth::getId, true),
                mapping.viewType());
    }

    /**
     * Builds a forest below AUTH.API.ROOT, copying every ApiVo property into its node. It then
     * hands the forest and the config's parent-id key to ModelUtil.pureTree.
     */
    private List<Tree<String>> toTree(List<ApiVo> list) {
        List<Tree<String>> tree = TreeUtil.build(list, AUTH.API.ROOT, ModelUtil.TREE_CONFIG, (api, node) -> node.putAll(BeanUtil.beanToMap(api)));
        return ModelUtil.pureTree(tree, ModelUtil.TREE_CONFIG.getParentIdKey());
    }

    /**
     * Returns the whole API tree: all API-type descendants of AUTH.API.ROOT, read with the
     * mapping's columns.
     */
    @RequestMapping("/tree")
    public Object tree() {
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        List<ApiVo> list = authService.treeQuery()
                .select(wrapper -> wrapper.select(mapping.columns()))
                .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.API.TYPES)))
                .doChildren(wrapper -> wrapper.eq(SysAuth::getParentId, AUTH.API.ROOT))
                .listAs(mapping.viewType());
        return toTree(list);
    }

    /**
     * Lists only the direct children of parentId, using the top level when parentId is blank, in
     * the same order as query. The parentId column is left out because every row shares it.
     */
    @RequestMapping("/children")
    public Object children(String parentId) {
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        return authService.queryChain()
                .select(mapping.exclude(ApiVo::getParentId))
                .eq(SysAuth::getParentId, StrUtil.blankToDefault(parentId, AUTH.API.ROOT))
                .in(SysAuth::getType, List.of(AUTH.API.TYPES))
                .orderBy(SysAuth::getOrder, true)
                .orderBy(SysAuth::getId, true)
                .listAs(mapping.viewType());
    }

    /**
     * Runs a paged tree search over API-type rows, sorted by order. The search starts at rootId
     * when given, otherwise at the top-level nodes. Each result node gets the row name as its text
     * and the row id as its id.
     */
    @RequestMapping("/search")
    public Object search(PageVo page, String rootId, String keyword) {
        return authService.treeQuery()
                .search(SysAuth::getOrder, page.toPage(), filter -> filter
                                .in(SysAuth::getType, List.of(AUTH.API.TYPES)),
                        start -> {
                            if (StrUtil.isNotBlank(rootId)) {
                                start.eq(SysAuth::getId, rootId);
                            } else {
                                start.eq(SysAuth::getParentId, AUTH.API.ROOT);
                            }
                        }, where -> {
                            // A blank keyword adds no condition. Otherwise the name and uri LIKE
                            // tests are nested in one and-group, so their OR stays inside it.
                            if (StrUtil.isNotBlank(keyword)) {
                                where.and((Consumer<QueryWrapper>) wrapper -> wrapper.like(SysAuth::getName, keyword).or(SysAuth::getUri).like(keyword));
                            }
                        },
                        (node, item, parent) -> {
                            node.setText(item.getName());
                            node.setId(item.getId());
                        }, SysAuth::getName, SysAuth::getUri);
    }

    /**
     * Returns one role's API tree. Each row also carries the id of its SysRoleAuth link, selected
     * as roleAuthId.
     */
    @RequestMapping("/treeByRole")
    public Object treeByRole(@RequestParam String roleId) {
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        List<QueryColumn> select = new ArrayList<>();
        select.add(QueryMethods.column(SysRoleAuth::getId).as(AuthVo::getRoleAuthId));
        CollUtil.addAll(select, mapping.columns());
        List<ApiVo> all = authService.queryByRoleIds(true, List.of(roleId),
                List.of(AUTH.API.TYPES),
                mapping.viewType(), select,
                ApiVo::getParentId, mapping.columns());
        return toTree(all);
    }

    @RequestMapping("/actualTreeByRole")
    public Object actualTreeByRole(@RequestParam String roleId) {
        // Splits roleId on commas and asks querySources for a map keyed by role id, then queries
        // API rows for every key with SysRole id selected as the source. setupSource combines the
        // rows with that map by row id before the tree is built.
        List<String> roleIds = StrUtil.split(roleId, ',');
        Mapping<ApiVo, SysAuth> mapping = authService.getApiMapping();
        Map<String, Set<String>> sources = roleService.querySources(roleIds);
        List<QueryColumn> select = new ArrayList<>();
        select.add(QueryMethods.column(SysRole::getId).as(AuthVo::getSource));
        CollUtil.addAll(select, mapping.columns());
        List<ApiVo> list = authService.queryByRoleIds(true, sources.keySet(),
                List.of(AUTH.API.TYPES),
                mapping.viewType(), select,
                ApiVo::getParentId, mapping.columns());
        list = authService.setupSource(list, sources, ApiVo::getId);
        return toTree(list);
    }
}
