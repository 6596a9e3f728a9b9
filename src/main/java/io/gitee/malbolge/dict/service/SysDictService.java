/*
 * Spring service for dictionaries that adds nothing to the operations it inherits from
 * BasicService.
 */
package io.gitee.malbolge.dict.service;

import io.gitee.malbolge.basic.service.BasicService;
import io.gitee.malbolge.dict.entity.SysDict;
import io.gitee.malbolge.dict.mapper.SysDictMapper;

import org.springframework.stereotype.Service;

@Service
public class SysDictService extends BasicService<SysDictMapper, SysDict> {
}
