package io.gitee.malbolge.model;

/** 日志标签 */
public enum LogTag {

    /** 普通请求 */
    http,

    /** 测试 */
    test,

    /** 任务 */
    task,
    
    /**
     * Lowercase names, so name() and valueOf use these exact spellings.
     */
    trace, //链式跟踪日志
    cors, //跨域请求
    debug, //调试
    
    ;

}
