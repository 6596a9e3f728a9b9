/*
 * Manages role records along an inheritance tree in which each role may point to a parent through
 * extendId. Deleting roles checks that none is inherited, publishes an auth event, then removes
 * allotments, role-auth rows and the roles inside one transaction. treeQuery supplies the
 * id/extendId walk used by deletion, link lookup and source resolution. Link lookup joins roles to
 * their allotments and can add inherited parents, while querySources maps each role in a chain to
 * the names of requested roles that reach it.
 */
package io.gitee.malbolge.auth.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryMethods;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;
import com.mybatisflex.core.util.LambdaGetter;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.auth.entity.SysAllotRole;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.auth.mapper.SysRoleMapper;
import io.gitee.malbolge.auth.model.RoleVo;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.basic.service.BasicService;
import io.gitee.malbolge.orm.TreeQuery;
import io.gitee.malbolge.util.OrmUtil;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 角色管理
 */
@Service
public class SysRoleService extends BasicService<SysRoleMapper, SysRole> {


    @Resource
    private SysAllotRoleService allotRoleService;
    @Resource
    private SysRoleAuthService roleAuthService;

    /*
        操作
     */

    public boolean deleteRelated(List<String> ids) {
        // A null or empty list returns false without opening a transaction, and one blank id
        // rejects the whole batch before any check or delete.
        if (CollUtil.isEmpty(ids)) return false;
        if (ids.stream().anyMatch(CharSequenceUtil::isBlank)) {
            throw new RuntimeException("关联删除时，角色id必须指定：" + ids);
        }

        // Every step shares one transaction, so a thrown BusinessException or a failing cascade
        // rolls back all deletions already made.
        return Db.txWithResult(() -> {
            // Runs the tree child walk from roles whose extendId is in ids; any match means
            // another role inherits a role being deleted.
            boolean existParent = this.treeQuery().select(role -> role.select(SysRole::getId))
                                      .doChildren(w -> w.in(SysRole::getExtendId, ids))
                                      .exists();
            if (existParent) {
                throw new BusinessException("该角色被其他角色继承，不可删除");
            }

            // The event is published before any row is removed, while the roles still exist in
            // this transaction.
            SpringApi.publishEvent(new AuthEvent(AUTH.EVENT.TYPE.DELETE, SysRole.class, ids));

            // Allotment ids are collected first and passed to that service's deleteRelated instead
            // of being removed here by role id.
            List<String> allotRoleIds = allotRoleService.queryChain()
                                                        .select(SysAllotRole::getId)
                                                        .in(SysAllotRole::getRoleId, ids)
                                                        .objListAs(String.class);
            this.allotRoleService.deleteRelated(allotRoleIds);

            // Role-auth links get the same treatment as allotments, also before the roles
            // themselves go.
            List<String> roleAuthIds = roleAuthService.queryChain()
                                                      .select(SysRoleAuth::getId)
                                                      .in(SysRoleAuth::getRoleId, ids)
                                                      .objListAs(String.class);
            this.roleAuthService.deleteRelated(roleAuthIds);

            // The transaction result, and thus the method result, is whatever removeByIds reports
            // for the role rows.
            return this.removeByIds(ids);
        });
    }

    /**
     * A new TreeQuery is built on each call, linking a role's id to its children's extendId.
     */
    public TreeQuery<SysRole> treeQuery() {
        return TreeQuery.of(SysRole::getId, SysRole::getExtendId);
    }

    public <T> void join(QueryWrapper query,
                         LambdaGetter<T> join,
                         SysRole entity) {
        // Joins roles on role id to the caller's join column, matches name and label from entity
        // with LIKE, and passes name and label with the "role_" prefix.
        OrmUtil.optionalJoin(query, SysRole.class, SysRole::getId, join,
                entity, SqlOperators.of()
                        .set(SysRole::getName, SqlOperator.LIKE)
                        .set(SysRole::getLabel, SqlOperator.LIKE)
                , "role_",
                SysRole::getName, SysRole::getLabel);
    }


    /**
     * 根据关联查找角色
     *
     * @param cascade  是否递归父角色，一并查出
     * @param linkName 关联的类型
     * @param linkIds  关联的id
     * @return 对应的角色，cascade为真时，继承的父角色也查出；返回的结果可能存在重复的id（子角色与父角色）
     */
    public List<RoleVo> queryByLinks(boolean cascade, String linkName, List<String> linkIds) {
        if (CollUtil.isEmpty(linkIds)) {
            return List.of();
        }

        QueryChain<SysRole> query = this.queryChain();
        query.select(SysRole::getId, SysRole::getLabel, SysRole::getName, SysRole::getExtendId);
        // The allotment id is aliased into allotRoleId, so a role allotted through two links comes
        // back as two rows.
        query.select(QueryMethods.column(SysAllotRole::getId).as(RoleVo::getAllotRoleId));
        query.join(SysAllotRole.class)
              .on(SysAllotRole::getRoleId, SysRole::getId);
        query.eq(SysAllotRole::getLinkName, linkName)
              .in(SysAllotRole::getLinkId, linkIds);
        List<RoleVo> roles = query.listAs(RoleVo.class);
        if (cascade) {
            // Blank extendIds are dropped, so roles with no parent add nothing to the parent
            // search.
            List<String> extendIds = roles.stream().map(SysRole::getExtendId).filter(CharSequenceUtil::isNotBlank).toList();

            if (CollUtil.isNotEmpty(extendIds)) {
                // Parents are found by walking up from the extendIds; these rows select no
                // allotment column, so their allotRoleId stays unset.
                List<RoleVo> extendRoles = this.treeQuery().select(role -> role.select(SysRole::getId, SysRole::getLabel, SysRole::getName, SysRole::getExtendId))
                                                 .doParents(w -> w.in(SysRole::getId, extendIds))
                                                 .listAs(RoleVo.class);
                roles.addAll(extendRoles);
            }
        }

        // distinct uses RoleVo equality, so rows that differ only in allotRoleId are kept,
        // matching the documented duplicates.
        return roles.stream().distinct().toList();
    }


    public Map<String, Set<String>> querySources(List<String> roleIds) {
        if (CollUtil.isEmpty(roleIds)) {
            return Map.of();
        }

        //一次查出所有需要的角色
        List<SysRole> allRoles = this.treeQuery()
                                       .select(role -> role.select(SysRole::getId, SysRole::getExtendId, SysRole::getName))
                                       .doParents(w -> w.in(SysRole::getId, roleIds))
                                       .list();

        // distinct drops equal duplicates first, since toMap throws when two different objects
        // share an id.
        Map<String, SysRole> all = allRoles.stream().distinct().collect(Collectors.toMap(SysRole::getId, Function.identity()));

        Map<String, Set<String>> result = new HashMap<>();

        // Only the requested roles start a walk; fetched ancestors serve as lookup targets.
        List<SysRole> roles = allRoles.stream().filter(role -> roleIds.contains(role.getId())).toList();
        for (SysRole role : roles) {
            String id = role.getId();
            // Example: requested C extends B extends A gives C, B and A each mapped to {name of
            // C}; the walk stops at a blank extendId.
            while (StrUtil.isNotBlank(id)) {
                result.computeIfAbsent(id, i -> new HashSet<>()).add(role.getName());
                SysRole item = all.get(id);
                id = item.getExtendId();
            }
        }
        return result;

    }


}
