/*
 * Builds DateTimeFormatter instances from pattern strings through Hutool's DatePattern. A
 * soft-reference cache lets repeated patterns reuse one formatter.
 */
package io.gitee.malbolge.util;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.map.ReferenceConcurrentMap;
import cn.hutool.core.util.ReferenceUtil;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface FormatUtil {

    class $ {

        /**
         * Values are held softly, so the memory they use can be reclaimed when the heap runs
         * short.
         */
        private static final Map<String, DateTimeFormatter> formatterCache
            = new ReferenceConcurrentMap(new ConcurrentHashMap<>(), ReferenceUtil.ReferenceType.SOFT);
    }

    static DateTimeFormatter dateTimeFormatter(String pattern) {
        return DatePattern.createFormatter(pattern);
    }

    /**
     * Cached per pattern string; an entry cleared under memory pressure is built again on the next
     * request.
     */
    static DateTimeFormatter dateTimeFormatterWithCache(String pattern) {
        return $.formatterCache.computeIfAbsent(pattern, FormatUtil::dateTimeFormatter);
    }
}
