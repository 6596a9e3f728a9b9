/*
 * Fills audit columns on entities as MyBatis-Flex inserts or updates them. Each listener first
 * blanks the columns declared by the audit base class the object extends. It then writes the time,
 * address, account, name and organisation from the current session, the logic-delete normal value
 * and a timestamp, according to which entity types the object is. A per-thread flag read through
 * ThreadContext turns both listeners off; the keepSysField wrappers set that flag and restore its
 * previous value.
 */
package io.gitee.malbolge.orm;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.annotation.InsertListener;
import com.mybatisflex.annotation.UpdateListener;
import com.mybatisflex.core.logicdelete.LogicDeleteManager;
import com.mybatisflex.core.table.ColumnInfo;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;
import com.mybatisflex.core.update.UpdateWrapper;

import io.gitee.malbolge.basic.entity.DeleteReasonEntity;
import io.gitee.malbolge.basic.entity.LogicDeleteEntity;
import io.gitee.malbolge.basic.entity.SysFieldEntity;
import io.gitee.malbolge.basic.entity.TimestampEntity;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.thread.ApiModule;
import io.gitee.malbolge.thread.ThreadContext;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

@SuppressWarnings("rawtypes")
public class SysFieldHandler implements InsertListener, UpdateListener, ApiModule {

    /**
     * Key of the thread-context flag. Only a Boolean true counts as set, so any other value, or no
     * value, leaves the listeners active.
     */
    public static final String PARAM_KEEP_SYS_FIELD = SysFieldHandler.class.getName() + ".KEEP_SYS_FIELD";

    SysFieldHandler() {
    }

    private void clearSysField(Object object) {
        Class<?> type = SysFieldEntity.class;
        // Starting at SysFieldEntity, climbs superclasses until one matches the object. For
        // example, an entity extending only a parent of SysFieldEntity has that parent's columns
        // cleared.
        while (!type.isInstance(object)) {
            type = type.getSuperclass();
        }
        clear(object, type);
    }

    /**
     * Sets every column property of the type's table info to null. For an UpdateWrapper it also
     * drops any pending update keyed by that column or property name, so cleared fields are left
     * out of the UPDATE unless they are set again afterwards.
     */
    private void clear(Object entity, Class<?> type) {
        TableInfo info = TableInfoFactory.ofEntityClass(type);
        for (ColumnInfo column : info.getColumnInfoList()) {
            BeanUtil.setProperty(entity, column.getProperty(), null);
            if (entity instanceof UpdateWrapper<?> wrapper) {
                final Map<String, Object> updates = wrapper.getUpdates();
                updates.remove(column.getColumn());
                updates.remove(column.getProperty());
            }
        }
    }

    @Override
    public void onInsert(Object object) {
        // Returns before clearing, so audit values supplied by the caller are kept as given.
        if (isKeepSysField()) {
            return;
        }
        // Clearing runs before new values are set, so caller-supplied audit values are discarded.
        // A field whose session value is null stays null because setterValue skips nulls.
        clearSysField(object);
        final LocalDateTime now = LocalDateTime.now();
        if (object instanceof SysFieldEntity sysField) {
            final UserSession session = getSession();
            setSysInsert(sysField, session, now);
            // An insert also fills the last-modified fields with the same now, so a new row's
            // created and modified times match.
            setSysUpdate(sysField, session, now);
        }
        if (object instanceof LogicDeleteEntity logicDelete) {
            Object value = LogicDeleteManager.getProcessor().getLogicNormalValue();
            // Uses the configured logic-delete normal value as text, or "0" when the processor
            // returns null.
            logicDelete.setXtZxbz(Objects.toString(value, "0"));
        }
        if (object instanceof TimestampEntity timestamp) {
            setTimestamp(timestamp, now);
        }
    }

    @Override
    public void onUpdate(Object object) {
        if (isKeepSysField()) {
            return;
        }
        clearSysField(object);
        if (object instanceof UpdateWrapper<?> wrapper) {
            final Map<String, Object> updates = wrapper.getUpdates();
            // These two keys are taken out of the pending updates so they never reach SQL as
            // columns. They carry a delete sign and a reason into the entity's own fields.
            final String sign = (String) updates.remove("LOGIC.DELETE.SIGN");
            final String reason = (String) updates.remove("LOGIC.DELETE.REASON");
            if (StrUtil.isNotBlank(sign) && object instanceof LogicDeleteEntity logicDelete) {
                logicDelete.setXtZxbz(sign);
            }
            if (StrUtil.isNotBlank(reason) && object instanceof DeleteReasonEntity deleteReason) {
                deleteReason.setXtZxyy(reason);
            }
        }
        final LocalDateTime now = LocalDateTime.now();
        if (object instanceof SysFieldEntity sysField) {
            final UserSession session = getSession();
            setSysUpdate(sysField, session, now);
        }
        if (object instanceof TimestampEntity timestamp) {
            setTimestamp(timestamp, now);
        }
    }

    private void setSysInsert(SysFieldEntity entity, UserSession session, LocalDateTime now) {
        setterValue(entity::setXtLrsj, now);
        setterValue(entity::setXtLrip, session.getRemoteAddr());
        setterValue(entity::setXtLrrid, session.getUserAccount());
        setterValue(entity::setXtLrrxm, session.getUserName());
        setterValue(entity::setXtLrrbmid, session.getOrgCode());
        setterValue(entity::setXtLrrbm, session.getOrgName());
    }

    private void setSysUpdate(SysFieldEntity entity, UserSession session, LocalDateTime now) {
        setterValue(entity::setXtZhxgsj, now);
        setterValue(entity::setXtZhxgip, session.getRemoteAddr());
        setterValue(entity::setXtZhxgrid, session.getUserAccount());
        setterValue(entity::setXtZhxgrxm, session.getUserName());
        setterValue(entity::setXtZhxgrbmid, session.getOrgCode());
        setterValue(entity::setXtZhxgrbm, session.getOrgName());
    }

    private void setTimestamp(TimestampEntity entity, LocalDateTime now) {
        setterValue(entity::setXtTimestamp, now);
    }

    /**
     * 设置值
     *
     * @param setter setter方法
     * @param value  值
     * @param <T>    类型
     */
    private <T> void setterValue(Consumer<T> setter, T value) {
        // A null value leaves the field untouched, which after clearing means it stays null.
        if (value == null) {
            return;
        }
        setter.accept(value);
    }

    private static boolean isKeepSysField() {
        return ThreadContext.getParam(PARAM_KEEP_SYS_FIELD)
                instanceof Boolean keep && keep;
    }

    /**
     * 在当前线程中保留系统字段
     *
     * @param keep 是否保留系统字段
     */
    public static void keepSysField(boolean keep) {
        ThreadContext.setParam(PARAM_KEEP_SYS_FIELD, keep);
    }

    public static void keepSysField(Runnable runnable) {
        // Saves the previous flag and restores it in finally, so nested calls and exceptions leave
        // the outer setting intact. For example, an outer flag of false is false again after the
        // runnable returns or throws.
        boolean keepSysField = isKeepSysField();
        try {
            keepSysField(true);
            runnable.run();
        } finally {
            keepSysField(keepSysField);
        }
    }

    public static <T> T keepSysField(Supplier<T> supplier) {
        // Uses the same save, set and restore steps as the Runnable form and returns the
        // supplier's result.
        boolean keepSysField = isKeepSysField();
        try {
            keepSysField(true);
            return supplier.get();
        } finally {
            keepSysField(keepSysField);
        }
    }
}
