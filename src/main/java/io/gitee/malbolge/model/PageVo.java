/*
 * Lombok data bean for paging input. It defaults to page 1, total -1 and the mybatis-flex global
 * default page size, read when each instance is created; toPage passes all three to Page.of and
 * sets whether the count query is optimized.
 */
package io.gitee.malbolge.model;

import com.mybatisflex.core.FlexGlobalConfig;
import com.mybatisflex.core.paginate.Page;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/** 分页提交参数 */
@Data
public class PageVo implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private int page = 1;

    private int rows = FlexGlobalConfig.getDefaultConfig().getDefaultPageSize();

    private int total = -1;

    public <T> Page<T> toPage(boolean optimizeCountQuery) {
        Page<T> result = Page.of(page, rows, total);
        result.setOptimizeCountQuery(optimizeCountQuery);
        return result;
    }

    public <T> Page<T> toPage() {
        return toPage(true);
    }

}
