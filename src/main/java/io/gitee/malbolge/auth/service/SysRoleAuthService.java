/*
 * Deletes role-permission links by id in a transaction that publishes a delete AuthEvent carrying
 * the ids before the rows are removed.
 */
package io.gitee.malbolge.auth.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.auth.consts.AUTH;
import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.auth.entity.SysRoleAuth;
import io.gitee.malbolge.auth.mapper.SysRoleAuthMapper;
import io.gitee.malbolge.basic.service.BasicService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 系统角色权限 业务层
 *
 */
@Service
public class SysRoleAuthService extends BasicService<SysRoleAuthMapper, SysRoleAuth> {

    /**
     * 关联删除角色权限
     *
     * @param ids 角色权限id数组
     * @return 是否操作成功
     */
    public boolean deleteRelated(List<String> ids) {
        // A null or empty list returns false with no event.
        if (CollUtil.isEmpty(ids)) {
            return false;
        }
        //必须确保有效的id，否则删除和查询操作都可以无限制删除
        if (ids.stream().anyMatch(CharSequenceUtil::isBlank)) {
            // One blank id rejects the whole batch.
            throw new RuntimeException("关联删除时，角色权限id必须指定：" + ids);
        }
        // The event carries the ids as given, even ids that match no row.
        return Db.txWithResult(() -> {
            //发布删除事件
            SpringApi.publishEvent(new AuthEvent(AUTH.EVENT.TYPE.DELETE, SysRoleAuth.class, ids));
            //删除角色权限
            return removeByIds(ids);
        });
    }
}
