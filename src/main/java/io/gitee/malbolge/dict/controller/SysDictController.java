/*
 * Admin endpoints that create, update, delete and page dictionary headers. insert and update
 * validate the request first, then run the unique-label check and the write in one Db transaction.
 * delete removes the dictionary's items and the dictionary together.
 */
package io.gitee.malbolge.dict.controller;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.SqlOperators;
import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.dict.consts.DICT;
import io.gitee.malbolge.dict.entity.SysDict;
import io.gitee.malbolge.dict.entity.SysDictItem;
import io.gitee.malbolge.dict.service.SysDictItemService;
import io.gitee.malbolge.dict.service.SysDictService;
import io.gitee.malbolge.model.PageVo;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sysDict")
public class SysDictController extends BasicController {

    @Resource
    private SysDictService dictService;
    @Resource
    private SysDictItemService itemService;

    /**
     * insert requires label and type, update requires only id, and in both cases the type is
     * checked against DICT.TYPES.
     */
    private void verify(SysDict entity, boolean insertOrUpdate) {
        if (insertOrUpdate) {
            VerifyUtil.notBlank(entity::getLabel);
            VerifyUtil.notBlank(entity::getType);
        } else {
            VerifyUtil.notBlank(entity::getId);
        }
        VerifyUtil.checkEnum(entity::getType, DICT.TYPES);
    }

    private void checkDb(SysDict entity) {
        VerifyUtil.checkUnique(
                entity::getLabel
        );
    }

    @RequestMapping("/insert")
    public Object insert(SysDict entity) {
        verify(entity, true);
        // Running checkDb inside the transaction keeps the uniqueness check and the save in one
        // unit; the id that save assigned to the entity is returned to the caller.
        return Db.txWithResult(() -> {
            checkDb(entity);
            dictService.save(entity);
            return entity.getId();
        });
    }

    @RequestMapping("/update")
    public Object update(SysDict entity) {
        verify(entity, false);
        return Db.txWithResult(() -> {
            checkDb(entity);
            return dictService.updateById(entity);
        });
    }

    @RequestMapping("/delete")
    public Object delete(SysDict entity) {
        VerifyUtil.notBlank(entity::getId);
        return Db.txWithResult(() -> {
            // Items are removed first, in the same transaction, so a failure in either step rolls
            // back both and no items remain for a removed dictionary.
            itemService.remove(
                    QueryChain.create()
                            .eq(SysDictItem::getDictId, entity.getId())
            );
            return dictService.removeById(entity);
        });
    }

    /**
     * Fields of entity become query conditions, with name and label matched by LIKE; rows are
     * sorted by XtLrsj descending, with id as the tie-breaker.
     */
    @RequestMapping("/query")
    public Object query(PageVo page, SysDict entity) {
        return dictService.page(page.toPage(),
                QueryChain.create(entity,
                        SqlOperators
                                .of()
                                .set(SysDict::getName, SqlOperator.LIKE)
                                .set(SysDict::getLabel, SqlOperator.LIKE)
                )
                        .orderBy(SysDict::getXtLrsj, false)
                        .orderBy(SysDict::getId, true)
        );
    }

}
