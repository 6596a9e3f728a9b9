/*
 * Supplies MyBatis-Flex primary keys as version-7 UUIDs, ignoring the entity and column.
 */
package io.gitee.malbolge.orm;

import com.mybatisflex.core.keygen.IKeyGenerator;

import io.gitee.malbolge.util.UuidUtil;

class UUIDv7KeyGenerator implements IKeyGenerator {
    @Override
    public Object generate(Object entity, String keyColumn) {
        return UuidUtil.uuid7();
    }
}
