/*
 * Service-provider hook, registered through AutoSpi, that has the class-override processor copy
 * this package's FlexDataSource onto the MyBatis-Flex FlexDataSource class.
 */
package io.gitee.malbolge.orm;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.processor.OverrideClassHandler;

@AutoSpi(OverrideClassHandler.class)
public class OverrideHandler implements OverrideClassHandler {

    @Override
    public void handle(Context context) throws Throwable {
        // 用本包的 FlexDataSource 覆盖 mybatis-flex 的 FlexDataSource
        Class<io.gitee.malbolge.orm.FlexDataSource> source = io.gitee.malbolge.orm.FlexDataSource.class;
        Class<com.mybatisflex.core.datasource.FlexDataSource> target = com.mybatisflex.core.datasource.FlexDataSource.class;
        context.copy(source, target);
    }
}
