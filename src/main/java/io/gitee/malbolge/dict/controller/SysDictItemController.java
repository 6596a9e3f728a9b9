/*
 * Admin endpoints to create, reorder, update, delete and page dictionary items, with every write
 * running in a Db transaction. insert and update validate the request first. checkDb then checks
 * the dictId-value pair for uniqueness and confirms that the dictionary exists. insert assigns the
 * order within the item's parent and dictionary group. delete removes the ids collected by a
 * doChildren tree query seeded with the given item.
 */
package io.gitee.malbolge.dict.controller;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.dict.entity.SysDict;
import io.gitee.malbolge.dict.entity.SysDictItem;
import io.gitee.malbolge.dict.service.SysDictItemService;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.OrmUtil;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sysDictItem")
public class SysDictItemController extends BasicController {

    @Resource
    private SysDictItemService itemService;

    /**
     * insert requires dictId, name and value, while update requires only id.
     */
    private void verify(SysDictItem entity, boolean insertOrUpdate) {
        if (insertOrUpdate) {
            VerifyUtil.notBlank(entity::getDictId);
            VerifyUtil.notBlank(entity::getName);
            VerifyUtil.notBlank(entity::getValue);
        } else {
            VerifyUtil.notBlank(entity::getId);
        }
    }

    private void checkDb(SysDictItem entity) {
        VerifyUtil.checkUnique(
                entity::getDictId,
                entity::getValue
        );
        // dictId must match an existing SysDict id, so an item cannot be attached to a missing
        // dictionary.
        VerifyUtil.checkExists(SysDict::getId, entity.getDictId());
    }

    @RequestMapping("/insert")
    public Object insert(SysDictItem entity) {
        verify(entity, true);
        return Db.txWithResult(() -> {
            checkDb(entity);
            // 子节点排序需要根据父节点和字典分组
            SysDictItem bean = OrmUtil.autoOrder(entity, SysDictItem::getOrder,
                    SysDictItem::getParentId,
                    SysDictItem::getDictId
            );
            // The bean returned by autoOrder is saved and its id returned, not the request entity.
            itemService.save(bean);
            return bean.getId();
        });
    }

    /**
     * Both ids are required request parameters, and the reorder runs in one transaction.
     */
    @RequestMapping("/sortOrder")
    public Object sortOrder(@RequestParam String fromId, @RequestParam String toId) {
        // Reordering is grouped by parentId and dictId, as in insert.
        return Db.txWithResult(() -> OrmUtil.sortOrder(fromId, toId,
                        SysDictItem::getOrder,
                        SysDictItem::getParentId,
                        SysDictItem::getDictId
                )
        );
    }

    /**
     * update never calls autoOrder, so order is not recalculated here.
     */
    @RequestMapping("/update")
    public Object update(SysDictItem entity) {
        verify(entity, false);
        return Db.txWithResult(() -> {
            checkDb(entity);
            return itemService.updateById(entity);
        });
    }

    @RequestMapping("/delete")
    public Object delete(SysDictItem entity) {
        VerifyUtil.notBlank(entity::getId);
        return Db.txWithResult(() -> {
            // Ids are gathered by a doChildren query seeded with this item's id, then removed with
            // removeByIds in the same transaction.
            List<String> ids = itemService.treeQuery()
                    .select(it -> it.select(SysDictItem::getId))
                    .doChildren(where -> where.eq(SysDictItem::getId, entity.getId())).objListAs(String.class);
            return itemService.removeByIds(ids);
        });
    }

    /**
     * Items come back sorted by order then id, with name and value matched by LIKE.
     */
    @RequestMapping("/query")
    public Object query(PageVo page, SysDictItem entity) {
        return itemService.page(page.toPage(),
                QueryChain.create(entity,
                                SqlOperators
                                        .of()
                                        .set(SysDictItem::getName, SqlOperator.LIKE)
                                        .set(SysDictItem::getValue, SqlOperator.LIKE)
                        )
                        .orderBy(SysDictItem::getOrder, true)
                        .orderBy(SysDictItem::getId, true)
        );
    }

}
