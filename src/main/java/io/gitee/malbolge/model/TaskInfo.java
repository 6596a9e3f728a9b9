package io.gitee.malbolge.model;

import lombok.Data;

/** 任务信息 */
@Data
public class TaskInfo {

    /** 任务类型 */
    private String type;

    /** 任务目标 */
    private Object target;
}
