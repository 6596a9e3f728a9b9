/*
 * Spring service for dictionary items that inherits its operations from BasicService; treeQuery
 * builds a tree query linking each item's id to its parentId.
 */
package io.gitee.malbolge.dict.service;

import io.gitee.malbolge.basic.service.BasicService;
import io.gitee.malbolge.dict.entity.SysDictItem;
import io.gitee.malbolge.dict.mapper.SysDictItemMapper;
import io.gitee.malbolge.orm.TreeQuery;

import org.springframework.stereotype.Service;

@Service
public class SysDictItemService extends BasicService<SysDictItemMapper, SysDictItem> {
    public TreeQuery<SysDictItem> treeQuery() {
        return TreeQuery.of(SysDictItem::getId, SysDictItem::getParentId);
    }
}
