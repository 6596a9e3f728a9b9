/*
 * Base service over a MyBatis-Flex mapper. The tree and join queries are optional hooks whose
 * defaults throw UnsupportedOperationException.
 */
package io.gitee.malbolge.basic.service;

import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.util.LambdaGetter;
import com.mybatisflex.spring.service.impl.ServiceImpl;

import io.gitee.malbolge.basic.mapper.BasicMapper;
import io.gitee.malbolge.orm.TreeQuery;

/**
 * 服务的基类
 */
public class BasicService<M extends BasicMapper<T>, T> extends ServiceImpl<M, T> {

    /**
     * 树形结构操作接口，由树形实体的服务提供
     */
    public TreeQuery<T> treeQuery() {
        // getClass gives the runtime subclass, so the message names the service that lacks the
        // override.
        throw new UnsupportedOperationException(getClass().getName() + " 未提供树形查询");
    }

    /**
     * 按样本拼接关联查询，由服务提供
     */
    public <J> void join(QueryWrapper query, LambdaGetter<J> join, T sample) {
        throw new UnsupportedOperationException(getClass().getName() + " 未提供关联查询");
    }
}
