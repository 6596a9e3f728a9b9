/*
 * REST endpoints under /action that create, update, delete and list action records, which are
 * SysAuth rows whose type is in ACTION.TYPES and whose parent is a route. Insert and update map
 * the ActionVo to an entity, then validate it with checkDb and write it inside one transaction, so
 * a failed check throws before the save. Every query goes through authService.joinActionRef and is
 * read back as ActionVo through the shared action mapping; the role lists select through
 * queryByRoleIds, and actualListByRole also records which role supplied each row.
 */
package io.gitee.malbolge.auth.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.auth.model.ActionVo;
import io.gitee.malbolge.auth.model.AuthVo;
import io.gitee.malbolge.auth.service.SysAuthService;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.Mapping;
import io.gitee.malbolge.util.OrmUtil;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能
 */
@RestController
@RequestMapping("/action")
public class ActionAuthController extends BasicController {

    @Resource
    private SysAuthService authService;

    @Resource
    private SysRoleService roleService;

    /**
     * 校验数据
     *
     * @param auth 授权
     */
    private void checkDb(SysAuth auth) {
        // Each of the three checks runs only when its field is non-blank, so an update that omits
        // a field skips that check; the first failing check throws BusinessException.
        String parentId = auth.getParentId();
        // 校验父级
        if (StrUtil.isNotBlank(parentId)
                && !authService.queryChain()
                .eq(SysAuth::getId, parentId)
                .in(SysAuth::getType, List.of(AUTH.ROUTE.TYPES))
                .exists()) {
            throw new BusinessException("未查找到路由：" + parentId);
        }

        // 校验引用
        String value = auth.getUri();
        // The uri field holds the id of another record, which must be of type API (a1), not an app
        // or group entry.
        if (StrUtil.isNotBlank(value)
                && !authService.queryChain()
                .eq(SysAuth::getId, value)
                .in(SysAuth::getType, List.of(AUTH.API.TYPE.API))
                .exists()) {
            throw new BusinessException("未查找到引用的接口：" + value);
        }

        // 校验重名
        String name = auth.getName();
        if (StrUtil.isNotBlank(name)) {
            QueryChain<SysAuth> query = authService.queryChain();
            if (StrUtil.isNotBlank(parentId)) {
                query.eq(SysAuth::getParentId, parentId);
            } else {
                // With no parentId given, the subquery reads the parent currently stored for this
                // id, so the name is still compared among the record's existing siblings.
                query.in(SysAuth::getParentId,
                        authService
                                .queryChain()
                                .from(SysAuth.class)
                                .select(SysAuth::getParentId)
                                .eq(SysAuth::getId, auth.getId())
                );
            }
            // Excluding the record's own id stops an update from matching its own current name as
            // a duplicate.
            if (StrUtil.isNotBlank(auth.getId())) {
                query.ne(SysAuth::getId, auth.getId());
            }
            query.eq(SysAuth::getName, name);
            if (query.exists()) {
                throw new BusinessException("当前路由下已存在功能：" + name);
            }
        }
    }

    /**
     * 插入
     *
     * @param action 功能
     * @return 编号
     */
    @RequestMapping("/insert")
    public Object insert(ActionVo action) {
        Mapping<ActionVo, SysAuth> mapping = authService.getActionMapping();
        SysAuth entity = mapping.to(action, true);
        // The existence checks and the save run in the same transaction, so a thrown
        // BusinessException leaves nothing written.
        return Db.txWithResult(() -> {
            this.checkDb(entity);
            // The bean returned by OrmUtil.autoOrder, given the order and parentId getters, is
            // what gets saved, and its id is returned to the caller.
            SysAuth bean = OrmUtil.autoOrder(entity, SysAuth::getOrder, SysAuth::getParentId);
            authService.save(bean);
            return bean.getId();
        });
    }

    /**
     * 更新
     *
     * @param action 功能
     * @return 更新结果
     */
    @RequestMapping("/update")
    public Object update(ActionVo action) {
        Mapping<ActionVo, SysAuth> mapping = authService.getActionMapping();
        SysAuth entity = mapping.to(action, false);
        return Db.txWithResult(() -> {
            this.checkDb(entity);
            return authService.updateById(entity);
        });
    }

    /**
     * 删除
     *
     * @param action 功能
     * @return 删除结果
     */
    @RequestMapping("/delete")
    public Object delete(ActionVo action) {
        // Deletion needs an id; deleteRelated takes a list, so the single id is wrapped.
        VerifyUtil.notBlank(action::getId);
        return authService.deleteRelated(List.of(action.getId()));
    }

    /**
     * 查询
     *
     * @param page   分页
     * @param action 功能
     * @return 查询结果
     */
    @RequestMapping("/query")
    public Object query(PageVo page, ActionVo action) {
        Mapping<ActionVo, SysAuth> mapping = authService.getActionMapping();
        // Label and value match with LIKE, so a label of "user" finds any label containing it; the
        // type filter keeps routes and APIs out, and ordering by order then id gives a stable
        // order across pages.
        QueryWrapper query = mapping.query(action, SqlOperators.of()
                        .set(ActionVo::getLabel, SqlOperator.LIKE)
                        .set(ActionVo::getValue, SqlOperator.LIKE))
                .in(SysAuth::getType, List.of(AUTH.ACTION.TYPES))
                .orderBy(SysAuth::getOrder, true)
                .orderBy(SysAuth::getId, true);
        // joinActionRef alters the wrapper in place, so it must run after all filters and before
        // paging.
        authService.joinActionRef(query);
        return authService.pageAs(page.toPage(), query, mapping.viewType());
    }

    /**
     * 按角色查询
     *
     * @param roleId   角色编号
     * @param parentId 父级编号
     * @return 查询结果
     */
    @RequestMapping("/listByRole")
    public Object listByRole(@RequestParam String roleId, @RequestParam String parentId) {
        Mapping<ActionVo, SysAuth> mapping = authService.getActionMapping();

        // The SysRoleAuth id comes first, aliased to roleAuthId, so each returned action carries
        // the id of the role link row, followed by the mapping's own columns.
        ArrayList<QueryColumn> select = new ArrayList<>();
        select.add(QueryMethods.column(SysRoleAuth::getId).as(AuthVo::getRoleAuthId));
        CollUtil.addAll(select, mapping.columns());

        // Here roleId is taken as one role, unlike actualListByRole, which splits it.
        QueryChain<SysAuth> query = authService
                .queryByRoleIds(List.of(roleId), List.of(AUTH.ACTION.TYPES), select)
                .eq(SysAuth::getParentId, parentId);
        authService.joinActionRef(query);
        return query.listAs(mapping.viewType());
    }

    /**
     * 全部查询
     *
     * @param roleId   角色编号
     * @param parentId 父级编号
     * @return 查询结果
     */
    @RequestMapping("/actualListByRole")
    public Object actualListByRole(@RequestParam String roleId, @RequestParam String parentId) {
        // roleId may list several roles separated by commas, e.g. "a,b" becomes ["a","b"].
        List<String> roleIds = StrUtil.split(roleId, ',');
        Mapping<ActionVo, SysAuth> mapping = authService.getActionMapping();

        // 角色数据源
        Map<String, Set<String>> sources = roleService.querySources(roleIds);

        ArrayList<QueryColumn> select = new ArrayList<>();
        // The SysRole id is aliased to source so each row records which role granted it.
        select.add(QueryMethods.column(SysRole::getId).as(AuthVo::getSource));
        CollUtil.addAll(select, mapping.columns());

        // The keys returned by querySources, not the split roleIds, decide which roles are
        // queried.
        QueryChain<SysAuth> query = authService
                .queryByRoleIds(sources.keySet(), List.of(AUTH.ACTION.TYPES), select)
                .eq(SysAuth::getParentId, parentId);
        authService.joinActionRef(query);
        List<ActionVo> list = query.listAs(mapping.viewType());
        // setupSource receives the rows, the source map and the id getter, and the list it returns
        // replaces the queried one as the response.
        list = authService.setupSource(list, sources, ActionVo::getId);
        return list;
    }
}
