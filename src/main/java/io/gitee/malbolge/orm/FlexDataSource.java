package io.gitee.malbolge.orm;

/**
 * 覆盖 mybatis-flex 的 FlexDataSource 的类，见 OverrideHandler
 */
public class FlexDataSource {
}
