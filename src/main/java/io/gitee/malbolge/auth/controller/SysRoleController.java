/*
 * Provides create, update, delete and paged-query endpoints for roles, plus a full listing that
 * shows each role's inheritance chain. Each role may name the role it inherits from in extendId.
 * insert and update validate the required fields first, then run the uniqueness and
 * parent-existence checks inside a transaction before writing. update also walks up the extendId
 * chain so that an edit cannot create an inheritance loop. all loads every role once and builds
 * the chains from an id-keyed map instead of querying per role.
 */
package io.gitee.malbolge.auth.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.exceptions.ValidateException;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.entity.SysRole;
import io.gitee.malbolge.auth.service.SysRoleService;
import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.ModelUtil;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色信息
 */
@RestController
@RequestMapping("/sysRole")
public class SysRoleController extends BasicController {
    @Resource
    private SysRoleService roleService;

    /**
     * 实体不为空校验
     * @param entity 实体类
     * @param insertOrUpdate 新增或修改
     */
    private void verify(SysRole entity, boolean insertOrUpdate) {
        // Insert requires label and name; update requires only the id.
        if (insertOrUpdate) {
            VerifyUtil.notBlank(entity::getLabel);
            VerifyUtil.notBlank(entity::getName);
        } else {
            VerifyUtil.notBlank(entity::getId);
        }
    }

    /**
     * 数据库校验
     * @param entity 实体类
     */
    private void checkDb(SysRole entity) {
        // 唯一查询
        VerifyUtil.checkUnique(entity::getLabel);

        // 已存在检验
        VerifyUtil.checkExists(SysRole::getId, entity.getExtendId());
    }

    /**
     * 新增
     * @param entity 实体类
     */
    @RequestMapping("/insert")
    public Object insert(SysRole entity) {
        verify(entity, true);

        // checkDb runs inside the transaction, so a failed label-uniqueness or parent-existence
        // check leaves nothing saved.
        return Db.txWithResult(() -> {
            // 数据库校验
            checkDb(entity);

            roleService.save(entity);
            // Returns the id that the save assigned to the entity.
            return entity.getId();
        });
    }

    /**
     * 修改
     * @param entity 实体类
     */
    @RequestMapping("/update")
    public Object update(SysRole entity) {
        verify(entity, false);

        return Db.txWithResult(() -> {
            // 数据库校验
            checkDb(entity);
            // 继承不可成环：被继承的角色及其上级都不能是自身
            Set<String> chain = new HashSet<>();
            // The walk stops at a blank extendId, at a parent that cannot be found, or at an id
            // already visited, so a loop already stored among other roles cannot make it run
            // forever.
            for (String id = entity.getExtendId(); StrUtil.isNotBlank(id) && chain.add(id); ) {
                // Example: role A is updated to extend B, and B already extends A. The walk visits
                // B, then reaches A, which is this role, so the update is rejected.
                if (id.equals(entity.getId())) {
                    throw new ValidateException("角色不能继承自身或其下级角色");
                }
                SysRole parent = roleService.getById(id);
                id = parent == null ? null : parent.getExtendId();
            }

            return roleService.updateById(entity);
        });
    }

    /**
     * 删除
     * @param entity 实体类
     */
    @RequestMapping("/delete")
    public Object delete(SysRole entity) {
        // Deletion needs only the id; related cleanup is left to deleteRelated.
        VerifyUtil.notBlank(entity::getId);

        return roleService.deleteRelated(List.of(entity.getId()));
    }

    /**
     * 角色查询
     * @param page 分页类
     * @param entity SysRole
     */
    @RequestMapping("/query")
    public Object query(PageVo page, SysRole entity) {
        // Name and label match with LIKE; the other fields set on the entity filter as
        // QueryChain.create builds them.
        return roleService.page(page.toPage(),
                QueryChain.create(entity, SqlOperators.of()
                .set(SysRole::getName, SqlOperator.LIKE)
                .set(SysRole::getLabel, SqlOperator.LIKE)
        ).orderBy(SysRole::getXtLrsj, false).orderBy(SysRole::getId, true));
    }

    /**
     * 存在继承关系的角色处理
     */
    @RequestMapping("/all")
    public Object all() {
        List<SysRole> list = roleService.queryChain()
                .orderBy(SysRole::getXtLrsj, false)
                .orderBy(SysRole::getId, true)
                .list();
        // Role ids are primary keys, so toMap never meets a duplicate key. A role with no parent
        // looks up a null extendId and gets null, which ends its trace.
        Map<String, SysRole> all = list.stream().collect(Collectors.toMap(SysRole::getId, Function.identity()));

        return list.stream().map(item -> {
            // Follows extendId links through the in-memory map, so the chain costs no extra
            // queries.
            List<SysRole> extendList = ModelUtil.trace(item, i -> all.get(i.getExtendId()));
            extendList.add(item);

            Map<String, Object> map = BeanUtil.beanToMap(item);
            // exclude holds the ids of the traced roles plus the role's own id.
            map.put("exclude", extendList.stream().map(SysRole::getId).toList());

            return map;
        }).toList();
    }

}
