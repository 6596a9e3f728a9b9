package io.gitee.malbolge.api;

import cn.hutool.core.util.StrUtil;

import com.p6spy.engine.spy.P6SpyDriver;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 辅助方法
 */
public interface Helper {

    String P6SPY = "jdbc:p6spy:";

    /**
     * Routes one data source through p6spy: its url gets the p6spy prefix and its driver becomes
     * the p6spy driver, which finds the real driver from the url. Settings already routed are left.
     */
    static void p6spy(Map<String, String> ds, BiConsumer<String, String> put) {
        String url = ds.get("url");
        if (StrUtil.startWith(url, "jdbc:") && !url.startsWith(P6SPY)) {
            put.accept("url", P6SPY + url.substring("jdbc:".length()));
            put.accept("driverClassName", P6SpyDriver.class.getName());
        }
    }
}
