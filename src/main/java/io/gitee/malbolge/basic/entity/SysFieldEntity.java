/*
 * Adds audit columns recording who created a row and who last changed it. For each of the two
 * events it holds the time, IP, person id and name, and department id and name. Nothing in this
 * class sets them. SysAuth, SysRole, SysDict and SysDictItem all extend it, so each of them
 * carries these columns along with the timestamp, delete flag and reason.
 */
package io.gitee.malbolge.basic.entity;

import com.mybatisflex.annotation.Column;

import java.io.Serial;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 带系统字段的实体：录入和最后修改的时间、IP、人员和部门
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysFieldEntity extends DeleteReasonEntity {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 录入时间
     */
    @Column
    private LocalDateTime xtLrsj;

    /**
     * 录入IP
     */
    @Column
    private String xtLrip;

    /**
     * 录入人ID
     */
    @Column
    private String xtLrrid;

    /**
     * 录入人姓名
     */
    @Column
    private String xtLrrxm;

    /**
     * 录入人部门ID
     */
    @Column
    private String xtLrrbmid;

    /**
     * 录入人部门
     */
    @Column
    private String xtLrrbm;

    /**
     * 最后修改时间
     */
    @Column
    private LocalDateTime xtZhxgsj;

    /**
     * 最后修改IP
     */
    @Column
    private String xtZhxgip;

    /**
     * 最后修改人ID
     */
    @Column
    private String xtZhxgrid;

    /**
     * 最后修改人姓名
     */
    @Column
    private String xtZhxgrxm;

    /**
     * 最后修改人部门ID
     */
    @Column
    private String xtZhxgrbmid;

    /**
     * 最后修改人部门
     */
    @Column
    private String xtZhxgrbm;
}
