/*
 * Manages permission records (SysAuth) that form a tree through id and parentId, and are edited
 * through four VO mappings (menu, route, API, action), each of which validates and normalizes its
 * input before it becomes a SysAuth row. The tree built by treeQuery drives cascades in both
 * directions: down to collect a subtree for deletion, and up to add the ancestors of granted
 * permissions. Role grants live in SysRoleAuth rows, which are joined with SysRole to find what a
 * set of roles holds or which roles reach a given API path. Deletion runs in one transaction that
 * publishes an AuthEvent, removes role links, then removes the rows.
 */
package io.gitee.malbolge.auth.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;
import com.mybatisflex.core.util.LambdaGetter;

import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.auth.mapper.SysAuthMapper;
import io.gitee.malbolge.auth.model.ActionVo;
import io.gitee.malbolge.auth.model.ApiVo;
import io.gitee.malbolge.auth.model.AuthVo;
import io.gitee.malbolge.auth.model.MenuVo;
import io.gitee.malbolge.auth.model.RouteVo;
import io.gitee.malbolge.basic.service.BasicService;
import io.gitee.malbolge.orm.TreeQuery;
import io.gitee.malbolge.util.Mapping;
import io.gitee.malbolge.util.OrmUtil;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.Getter;

import org.springframework.stereotype.Service;

/**
 * 系统权限 业务层
 *
 */
@Service
public class SysAuthService extends BasicService<SysAuthMapper, SysAuth> {
    /**
     * The default column set for role lookups; the three-argument queryByRoleIds uses it both for
     * granted rows and for their cascaded ancestors.
     */
    private static final Iterable<QueryColumn> NORM_COLUMNS = OrmUtil.columns(SysAuth::getId, SysAuth::getName, SysAuth::getUri, SysAuth::getParentId, SysAuth::getOrder);

    /**
     * 菜单项映射VO<->Entity
     */
    @Getter
    private final Mapping<MenuVo, SysAuth> menuMapping = Mapping.get(MenuVo.class, SysAuth.class)
            .assign(SysAuth::setId, MenuVo::getId)
            .assign(SysAuth::setParentId, MenuVo::getParentId)
            .assign(SysAuth::setName, MenuVo::getName)
            .assign(SysAuth::setType, MenuVo::getType)
            .assign(SysAuth::setUri, MenuVo::getUrl)
            .assign(SysAuth::setOrder, MenuVo::getOrder)
            .collect(SysAuth::setData, MenuVo::getMode, MenuVo::getIcon)
            .verify((menu, insertOrUpdate) -> {
                //重置order，不允许直接设置
                menu.setOrder(null);
                // The enum check runs before the branch, so an update still has its given type
                // checked even though the update branch then clears it.
                VerifyUtil.checkEnum(menu::getType, AUTH.MENU.TYPES);
                // The true branch demands the fields of a new row; the false branch only demands
                // an id and is the update path.
                if (insertOrUpdate) {
                    VerifyUtil.notBlank(menu::getName);
                    VerifyUtil.notBlank(menu::getType);
                    //m0类型的父菜单固定为menus
                    if (AUTH.MENU.TYPE.SYSTEM.equals(menu.getType())) {
                        // This overrides any parentId the caller sent, which is why the parent
                        // check below comes after it.
                        menu.setParentId(AUTH.MENU.ROOT);
                    }
                    // Other menu types must name their parent explicitly.
                    VerifyUtil.notBlank(menu::getParentId);
                    // Only item and system menus must carry a URL; other menu types may leave it
                    // blank.
                    if (AUTH.MENU.TYPE.ITEM.equals(menu.getType()) || AUTH.MENU.TYPE.SYSTEM.equals(menu.getType())) {
                        VerifyUtil.notBlank(menu::getUrl);
                    }
                } else {
                    // On update, order and type are cleared, so neither can be changed through
                    // this mapping.
                    VerifyUtil.notBlank(menu::getId);
                    //禁止更新类型
                    menu.setType(null);
                }
            }).build();
    /**
     * 路由项映射VO<->Entity
     */
    @Getter
    private final Mapping<RouteVo, SysAuth> routeMapping = Mapping.get(RouteVo.class, SysAuth.class)
            .assign(SysAuth::setId, RouteVo::getId)
            .assign(SysAuth::setParentId, RouteVo::getParentId)
            .assign(SysAuth::setName, RouteVo::getName)
            .assign(SysAuth::setUri, RouteVo::getPath)
            .assign(SysAuth::setOrder, RouteVo::getOrder)
            .verify((route, insertOrUpdate) -> {
                //重置order，不允许直接设置
                route.setOrder(null);
                // Routes have no type, so unlike menus the only insert requirement is a path.
                if (insertOrUpdate) {
                    VerifyUtil.notBlank(route::getPath);
                    //未指定父节点时默认为routes
                    if (StrUtil.isBlank(route.getParentId())) {
                        // This defaults rather than forces the parent, so a route may still sit
                        // under any node the caller chooses.
                        route.setParentId(AUTH.ROUTE.ROOT);
                    }
                } else {
                    VerifyUtil.notBlank(route::getId);
                }
            }).build();
    /**
     * 接口项映射VO<->Entity
     */
    @Getter
    private final Mapping<ApiVo, SysAuth> apiMapping = Mapping.get(ApiVo.class, SysAuth.class)
            .assign(SysAuth::setId, ApiVo::getId)
            .assign(SysAuth::setParentId, ApiVo::getParentId)
            .assign(SysAuth::setName, ApiVo::getName)
            .assign(SysAuth::setType, ApiVo::getType)
            .assign(SysAuth::setUri, ApiVo::getPath)
            .verify((api, insertOrUpdate) -> {
                // The API rules mirror the menu rules: app-type entries are pinned under the API
                // root, and both app and API types need a path.
                VerifyUtil.checkEnum(api::getType, AUTH.API.TYPES);
                if (insertOrUpdate) {
                    VerifyUtil.notBlank(api::getName);
                    VerifyUtil.notBlank(api::getType);
                    //a0类型接口的父节点固定为apis
                    if (AUTH.API.TYPE.APP.equals(api.getType())) {
                        api.setParentId(AUTH.API.ROOT);
                    }
                    VerifyUtil.notBlank(api::getParentId);
                    if (AUTH.API.TYPE.API.equals(api.getType()) || AUTH.API.TYPE.APP.equals(api.getType())) {
                        VerifyUtil.notBlank(api::getPath);
                    }
                } else {
                    VerifyUtil.notBlank(api::getId);
                    //禁止更新类型
                    api.setType(null);
                }
            }).build();
    /**
     * 操作项映射VO<->Entity
     */
    @Getter
    private final Mapping<ActionVo, SysAuth> actionMapping = Mapping.get(ActionVo.class, SysAuth.class)
            .assign(SysAuth::setId, ActionVo::getId)
            .assign(SysAuth::setParentId, ActionVo::getParentId)
            .assign(SysAuth::setType, ActionVo::getType)
            .assign(SysAuth::setName, ActionVo::getLabel)
            .assign(SysAuth::setUri, ActionVo::getValue)
            .assign(SysAuth::setRemark, ActionVo::getRemark)
            .verify((action, insertOrUpdate) -> {
                // An action's label becomes the SysAuth name and its value becomes the uri, so a
                // REF action must carry a value to be usable.
                VerifyUtil.checkEnum(action::getType, AUTH.ACTION.TYPES);
                if (insertOrUpdate) {
                    // Unlike menus and APIs, every action type needs an explicit parent.
                    VerifyUtil.notBlank(action::getParentId);
                    VerifyUtil.notBlank(action::getLabel);
                    VerifyUtil.notBlank(action::getType);
                    if (AUTH.ACTION.TYPE.REF.equals(action.getType())) {
                        VerifyUtil.notBlank(action::getValue);
                    }
                } else {
                    VerifyUtil.notBlank(action::getId);
                    //禁止更新类型
                    action.setType(null);
                }
            }).build();
    /**
     * Used by deleteRelated to drop role links before permission rows are removed.
     */
    @Resource
    @Getter
    private SysRoleAuthService roleAuthService;

    /**
     * 关联删除权限
     *
     * @param ids 权限id数组
     * @return 是否操作成功
     */
    public boolean deleteRelated(List<String> ids) {
        // A null or empty list returns false without opening a transaction or touching the
        // database.
        if (CollUtil.isEmpty(ids)) {
            return false;
        }
        //必须确保有效的id，否则删除和查询操作都可以无限制删除
        if (ids.stream().anyMatch(CharSequenceUtil::isBlank)) {
            // A single blank id aborts the whole call before the transaction starts.
            throw new RuntimeException("关联删除时，权限id必须指定：" + ids);
        }
        // The subtree lookup, event, link removal and row removal share one transaction, so a
        // failure in any step rolls back the removals.
        return Db.txWithResult(() -> {
            //查询权限及其所有子权限
            List<String> allIds = treeQuery().select(wrapper -> wrapper.select(SysAuth::getId))
                    .doChildren(wrapper -> wrapper.in(SysAuth::getId, ids))
                    .objListAs(String.class);
            // If none of the given ids match a row, the call returns false and publishes no event.
            if (CollUtil.isEmpty(allIds)) {
                return false;
            }
            //发布删除事件
            SpringApi.publishEvent(new AuthEvent(AUTH.EVENT.TYPE.DELETE, SysAuth.class, allIds));
            //删除角色权限关联关系
            roleAuthService.remove(QueryChain.create().in(SysRoleAuth::getAuthId, allIds));
            //删除权限及子权限
            return removeByIds(allIds);
        });
    }

    /**
     * 获取树形结构操作接口
     *
     * @return 树形结构操作接口
     */
    @Override
    public TreeQuery<SysAuth> treeQuery() {
        // Links each row's parentId to another row's id; doChildren walks this link downward and
        // doParents walks it upward.
        return TreeQuery.of(SysAuth::getId, SysAuth::getParentId);
    }

    /**
     * 拼接条件查询
     *
     * @param query  关联查询器
     * @param join   嵌入式标记
     * @param sample 样本
     * @param <T>    标记类型
     */
    @Override
    public <T> void join(QueryWrapper query, LambdaGetter<T> join, SysAuth sample) {
        // Matches the sample's name and uri with LIKE; the auth_ prefix and these two columns are
        // handed to OrmUtil.optionalJoin along with the id used for the join.
        OrmUtil.optionalJoin(query, SysAuth.class, SysAuth::getId,
                join, sample, SqlOperators.of()
                        .set(SysAuth::getName, SqlOperator.LIKE)
                        .set(SysAuth::getUri, SqlOperator.LIKE),
                "auth_", SysAuth::getName, SysAuth::getUri);
    }

    /**
     * 根据角色id集合和权限类型集合查询，直接返回对象数据（慎用，防止超出内存）
     *
     * @param cascade 是否级联查询父权限
     * @param roleIds 角色id集合
     * @param types   权限类型集合
     * @return 对象数据，默认出参SysAuth
     */
    public List<SysAuth> queryByRoleIds(boolean cascade, Collection<String> roleIds, Collection<String> types) {
        // Returns plain SysAuth rows, reading parent ids straight from the entity.
        return queryByRoleIds(cascade, roleIds, types,
                SysAuth.class, NORM_COLUMNS,
                SysAuth::getParentId, NORM_COLUMNS);
    }

    /**
     * 根据角色id集合和权限类型集合查询，直接返回对象数据（慎用，防止超出内存）
     *
     * @param cascade      是否级联查询父权限
     * @param roleIds      角色id集合
     * @param types        权限类型集合
     * @param result       出参类型
     * @param select0      SysAuth查询字段
     * @param getParentId  SysAuth出参得到父id的方法
     * @param select1      级联查询父权限时的SysAuth查询字段
     * @param <T>          对象类型
     * @return 对象数据
     */
    public <T> List<T> queryByRoleIds(boolean cascade, Collection<String> roleIds, Collection<String> types,
                                      Class<T> result, Iterable<QueryColumn> select0,
                                      Function<T, String> getParentId, Iterable<QueryColumn> select1) {
        // An empty role set yields an empty list before any query runs; an empty type set, by
        // contrast, means no type filter.
        if (CollUtil.isEmpty(roleIds)) {
            return List.of();
        }
        //关联角色和权限
        QueryChain<SysAuth> query = queryByRoleIds(roleIds, types, select0);
        //根据角色ids关联获取权限
        List<T> auths = query.listAs(result);
        // Example: granted rows A (parent P) and B (blank parent) give parentIds [P], so P and
        // every ancestor above it are loaded and placed ahead of A and B.
        if (cascade) {
            //收集父节点id
            List<String> parentIds = auths.stream().map(getParentId)
                    .filter(CharSequenceUtil::isNotBlank).toList();
            if (CollUtil.isNotEmpty(parentIds)) {
                //向上查询所有父节点直到root
                List<T> parentAuths = treeQuery().select(wrapper -> wrapper.select(select1))
                        .doParents(wrapper -> wrapper.in(SysAuth::getId, parentIds)).listAs(result);
                // Ancestors go first, so a granted row that is also an ancestor comes last and keeps
                // its grant where rows are merged by id.
                auths.addAll(0, parentAuths);
            }
        }
        // distinct removes elements equal under T's equals and keeps encounter order; the returned
        // list is unmodifiable.
        return auths.stream().distinct().toList();
    }

    /**
     * 根据角色id集合和权限类型集合查询，链式调用更多查询操作
     *
     * @param roleIds 角色id集合
     * @param types   权限类型集合
     * @param select  SysAuth查询字段
     * @return QueryChain
     */
    public QueryChain<SysAuth> queryByRoleIds(Collection<String> roleIds, Collection<String> types,
                                              Iterable<QueryColumn> select) {
        //关联角色和权限
        QueryChain<SysAuth> query = queryChain().select(select)
                .in(SysRole::getId, roleIds)
                .join(SysRoleAuth.class)
                .on(SysRoleAuth::getAuthId, SysAuth::getId)
                .join(SysRole.class)
                .on(SysRoleAuth::getRoleId, SysRole::getId);
        // When types is null or empty, rows of every type are returned.
        if (CollUtil.isNotEmpty(types)) {
            //按权限类型过滤
            query.in(SysAuth::getType, types);
        }
        // The chain is returned unexecuted so callers can add conditions or choose how to fetch.
        return query;
    }

    /**
     * 设置源数据
     *
     * @param list    待处理数据
     * @param sources 源数据
     * @param getId   获取ID方法
     * @param <T>     数据类型
     * @return 处理后的数据
     */
    public <T extends AuthVo> List<T> setupSource(List<T> list, Map<String, Set<String>> sources, LambdaGetter<T> getId) {
        // Items are merged by id: a later duplicate replaces the earlier one in the map and
        // inherits its source ids. For example, X with [r1] followed by X with [r2] leaves one X
        // with [r2, r1].
        Map<Object, T> map = new HashMap<>();
        for (T item : list) {
            Object id = getId.get(item);
            T old = map.put(id, item);
            if (old != null) {
                List<String> source = old.getSource();
                if (CollUtil.isNotEmpty(source)) {
                    // This appends to the newer item's own source list, which must therefore be
                    // non-null and mutable.
                    item.getSource().addAll(source);
                }
            }
        }
        // Each source id must be a key of sources; its set is expanded in place of the id, then
        // duplicates are removed.
        map.values().forEach(item -> {
            //将来源id展开为对应的源数据并去重
            List<String> source = item.getSource().stream()
                    .flatMap(id -> sources.get(id).stream())
                    .distinct().toList();
            item.setSource(source);
        });
        // The result order follows the HashMap, not the input order, and the copy is unmodifiable.
        return List.copyOf(map.values());
    }

    /**
     * 关联查询操作选项引用
     *
     * @param select 查询条件
     */
    public void joinActionRef(QueryWrapper select) {
        // The left join keeps actions with no matching API row; their refName and refPath come
        // back null. Only API-type SysAuth rows feed the subquery, which is aliased with
        // ActionVo's table name.
        select.select(ActionVo::getRefName, ActionVo::getRefPath)
                .leftJoin(QueryMethods
                        .select(
                                QueryMethods.column(SysAuth::getId),
                                QueryMethods.column(SysAuth::getName).as(ActionVo::getRefName),
                                QueryMethods.column(SysAuth::getUri).as(ActionVo::getRefPath)
                        )
                        .from(SysAuth.class)
                        .eq(SysAuth::getType, AUTH.API.TYPE.API)
                ).as(OrmUtil.table(ActionVo.class))
                .on(ActionVo::getId, SysAuth::getUri);
    }

    /**
     * 查询授权给某个接口的系统角色
     *
     * @param path 当前接口
     * @return 角色id集合
     */
    public List<String> queryApiGrantRoleIds(String path) {
        // The selected columns and the result type come from the API mapping, so the rows read
        // back as ApiVo.
        var mapping = getApiMapping();
        // The search descends from the app node under the API root whose uri is this project's
        // name, stays within API types, and keeps only API-type rows whose path equals the
        // requested path.
        List<ApiVo> apis = treeQuery()
                .select(wrapper -> wrapper.select(mapping.columns()))
                .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.API.TYPES)))
                .doChildren(wrapper -> wrapper.eq(SysAuth::getParentId, AUTH.API.ROOT)
                        .eq(SysAuth::getType, AUTH.API.TYPE.APP)
                        .eq(SysAuth::getUri, SpringApi.projectName())
                ).where(wrapper -> wrapper.eq(ApiVo::getPath, path).eq(ApiVo::getType, AUTH.API.TYPE.API))
                .listAs(mapping.viewType());
        // If no API row matches the path, no role query runs and the list is empty.
        if (CollUtil.isNotEmpty(apis)) {
            List<String> authIds = apis.stream().map(ApiVo::getId).toList();
            //根据authId向上查询父节点
            var from = treeQuery()
                    .filter(wrapper -> wrapper.in(SysAuth::getType, List.of(AUTH.API.TYPES)))
                    .doParents(wrapper -> wrapper.in(SysAuth::getId, authIds)).toQueryWrapper();
            String api = OrmUtil.table(ApiVo.class);
            //关联角色和权限
            QueryWrapper query = QueryMethods
                    .select(QueryMethods.distinct(QueryMethods.column(SysRole::getId)))
                    .from(from).as(api)
                    .join(SysRoleAuth.class)
                    .on(SysRoleAuth::getAuthId, ApiVo::getId)
                    .join(SysRole.class)
                    .on(SysRoleAuth::getRoleId, SysRole::getId);
            return objListAs(query, String.class);
        }
        return List.of();
    }
}
