/*
 * Exposes HTTP endpoints that grant permissions to a role, revoke those grants and page through
 * the grant rows. attach first runs verify, then works inside one transaction: it confirms the
 * role exists, splits authId on commas and runs checkDb on each pair before saving them all in one
 * batch. detach splits id on commas and hands the list to the service. query can join the role and
 * permission tables when the include parameter asks for them.
 */
package io.gitee.malbolge.auth.controller;

import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.auth.entity.SysAuth;
import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.auth.service.SysAuthService;
import io.gitee.malbolge.auth.service.SysRoleAuthService;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色权限关联
 */
@RestController
@RequestMapping("/sysRoleAuth")
public class SysRoleAuthController extends BasicController {
    /**
     * Saves the built SysRoleAuth rows and deletes them through deleteRelated.
     */
    @Resource
    private SysRoleAuthService roleAuthService;
    @Resource
    private SysRoleService roleService;
    /**
     * Only used by query, to join the permission table.
     */
    @Resource
    private SysAuthService authService;

    /**
     * 实体不为空校验
     * @param entity 实体类
     * @param attachOrDetach 分配角色权限或删除
     */
    private void verify(SysRoleAuth entity, boolean attachOrDetach) {
        // attach needs both foreign keys. detach needs only the row id, which may hold several
        // comma-separated ids.
        if (attachOrDetach) {
            VerifyUtil.notBlank(entity::getAuthId);
            VerifyUtil.notBlank(entity::getRoleId);
        } else {
            VerifyUtil.notBlank(entity::getId);
        }
    }

    /**
     * 数据库校验
     * @param entity 实体类
     */
    private void checkDb(SysRoleAuth entity) {
        // 已存在检验
        VerifyUtil.checkExists(SysAuth::getId, entity.getAuthId());
        // Rejects a second grant of the same permission to the same role.
        if (VerifyUtil.isExists(entity::getAuthId, entity::getRoleId)) {
            throw new BusinessException("该角色已拥有该权限，不可重复分配");
        }
    }

    /**
     * 分配角色权限
     * @param entity 实体类
     */
    @RequestMapping("/attach")
    public Object attach(SysRoleAuth entity) {
        verify(entity, true);

        // A check that throws inside this lambda rolls back the transaction, so a bad id anywhere
        // in the list saves nothing.
        return Db.txWithResult(() -> {
            // 已存在检验
            VerifyUtil.checkExists(SysRole::getId, entity.getRoleId());

            // 批量赋值
            List<String> authIds = StrUtil.split(entity.getAuthId(), ',');
            // For example, authId "a1,a2" with roleId r builds two rows, (r,a1) and (r,a2), and
            // checks each before any is saved.
            List<SysRoleAuth> items = authIds.stream().map(authId -> {
                SysRoleAuth item = new SysRoleAuth();
                item.setAuthId(authId);
                item.setRoleId(entity.getRoleId());

                // 数据库校验
                checkDb(item);
                return item;
            }).toList();
            roleAuthService.saveBatch(items);

            // The ids are read after saveBatch, so they are the values the uuid key generator gave
            // each row.
            return items.stream().map(SysRoleAuth::getId).toList();
        });
    }

    /**
     * 解除角色权限
     * @param entity 实体类
     */
    @RequestMapping("/detach")
    public Object detach(SysRoleAuth entity) {
        verify(entity, false);

        // An id such as "x,y" deletes both rows in one call.
        List<String> ids = StrUtil.split(entity.getId(), ',');
        return roleAuthService.deleteRelated(ids);
    }

    /**
     * 角色权限查询
     * @param page 分页类
     * @param entity SysRoleAuth
     * @param include 关联查询
     */
    @RequestMapping("/query")
    public Object query(PageVo page, SysRoleAuth entity, String include) {
        // The filter conditions come from the fields of the bound entity.
        QueryWrapper query = QueryChain.create(entity);

        // 关联查询
        String[] includes = StrUtil.splitToArray(include, ",");
        // The nested role object supplies conditions for the joined role table.
        if (StrUtil.equalsAny(AUTH.NAME.ROLE, includes)) {
            roleService.join(query, SysRoleAuth::getRoleId, entity.getRole());
        }
        if (StrUtil.equalsAny(AUTH.NAME.AUTH, includes)) {
            authService.join(query, SysRoleAuth::getAuthId, entity.getAuth());
        }

        // Newest rows come first by XtLrsj, and id breaks ties in ascending order; each row is
        // returned as a Map.
        return roleAuthService.pageAs(page.toPage(),
                query.orderBy(SysRoleAuth::getXtLrsj, false).orderBy(SysRoleAuth::getId, true), Map.class);
    }

}
