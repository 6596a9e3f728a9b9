/*
 * Deletes role assignments by id in one database transaction and first publishes a delete
 * AuthEvent. Listeners can then clean up related data without this service depending on
 * SysAuthService.
 */
package io.gitee.malbolge.auth.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.auth.entity.SysAllotRole;
import io.gitee.malbolge.auth.mapper.SysAllotRoleMapper;
import io.gitee.malbolge.basic.service.BasicService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 角色分配服务
 *
 */
@Service
public class SysAllotRoleService extends BasicService<SysAllotRoleMapper, SysAllotRole> {

    /**
     * 删除角色分配
     *
     * @param ids 角色关联IDs
     * @return 删除成功返回true，否则返回false
     */
    public boolean deleteRelated(List<String> ids) {
        // A null or empty list returns false without publishing any event.
        if (CollUtil.isEmpty(ids)) {
            return false;
        }

        // One blank id rejects the whole batch before any event is sent or any row is deleted.
        if (ids.stream().anyMatch(CharSequenceUtil::isBlank)) {
            throw new RuntimeException("关联删除时，角色关联id必须指定：" + ids);
        }

        // The event is published before removeByIds inside the same Db transaction, and the
        // removal result is returned.
        return Db.txWithResult(() -> {
            // 通过Spring事件通知删除，不直接注入SysAuthService Bean
            SpringApi.publishEvent(new AuthEvent(AUTH.EVENT.TYPE.DELETE, SysAllotRole.class, ids));
            return removeByIds(ids);
        });
    }
}
