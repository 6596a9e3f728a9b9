/*
 * Generates UUIDs of versions 1, 4, 5, 6 and 7 through shared java-uuid-generator instances held
 * as interface constants. Each result is rendered by to as 32 hex characters without hyphens. from
 * reverses that, reinserting hyphens before handing the text to UUID.fromString.
 */
package io.gitee.malbolge.util;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.NameBasedGenerator;
import com.fasterxml.uuid.impl.RandomBasedGenerator;
import com.fasterxml.uuid.impl.TimeBasedEpochGenerator;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.fasterxml.uuid.impl.TimeBasedReorderedGenerator;

import java.util.UUID;

public interface UuidUtil {

    /**
     * Interface fields are implicitly public static final, so each generator is created once and
     * shared by every call.
     */
    TimeBasedGenerator uuid1 = Generators.timeBasedGenerator();

    RandomBasedGenerator uuid4 = Generators.randomBasedGenerator();

    NameBasedGenerator uuid5 = Generators.nameBasedGenerator();

    TimeBasedReorderedGenerator uuid6 = Generators.timeBasedReorderedGenerator();

    TimeBasedEpochGenerator uuid7 = Generators.timeBasedEpochGenerator();

    /**
     * Example: 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
     */
    static String to(UUID uuid) {
        return uuid.toString().replaceAll("-", "");
    }

    /**
     * 基于时间生成uuid(v1)
     *
     * @return 不带-的uuid字符串
     */
    static String uuid1() {
        return to(uuid1.generate());
    }

    /**
     * 随机生成uuid(v4)
     *
     * @return 不带-的uuid字符串
     */
    static String uuid4() {
        return to(uuid4.generate());
    }

    /**
     * 使用输入生成name-based uuid(v5)
     *
     * @param input 输入字符串
     * @return 不带-的uuid字符串
     */
    static String uuid5(String input) {
        return to(uuid5.generate(input));
    }

    /**
     * 使用输入生成name-based uuid(v5)
     *
     * @param bytes 输入字节
     * @return 不带-的uuid字符串
     */
    static String uuid5(byte[] bytes) {
        return to(uuid5.generate(bytes));
    }

    /**
     * 时间戳重排的uuid(v6) 时间戳值位于最前 便于数据库索引按时间排序
     *
     * @return 不带-的uuid字符串
     */
    static String uuid6() {
        return to(uuid6.generate());
    }

    /**
     * 基于unix时间戳生成uuid(v7)
     *
     * @return 不带-的uuid字符串
     */
    static String uuid7() {
        return to(uuid7.generate());
    }

    /**
     * 解析uuid字符串 支持不带-的32位格式
     *
     * @param str uuid字符串
     * @return uuid 输入为null时返回null
     */
    static UUID from(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 32) {
            // Inserting from the highest offset down keeps the lower offsets valid; hyphens land
            // after the 8th, 12th, 16th and 20th original characters, restoring the 8-4-4-4-12
            // layout.
            StringBuilder sb = new StringBuilder(str);
            sb.insert(20, '-');
            sb.insert(16, '-');
            sb.insert(12, '-');
            sb.insert(8, '-');
            str = sb.toString();
        }
        // UUID.fromString still throws IllegalArgumentException on non-hex text; lengths other
        // than 32 or 36 reach the RuntimeException below.
        if (str.length() == 36) {
            return UUID.fromString(str);
        }
        throw new RuntimeException("不是合法的uuid格式");
    }

}
