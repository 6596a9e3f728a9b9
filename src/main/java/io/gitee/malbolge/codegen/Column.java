package io.gitee.malbolge.codegen;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.Setter;

/**
 * 表字段
 */
@Data
@Setter(AccessLevel.PACKAGE)
@Builder(access = AccessLevel.PACKAGE)
public class Column {

	/**
	 * 列名称
	 */
	private String name;

	/**
	 * 数据类型
	 */
	private int type;

	/**
	 * 类型名
	 */
	private String typeName;

	/**
	 * 长度
	 */
	private int size;

	/**
	 * 小数位数
	 */
	private Integer digit;

	/**
	 * 是否可以为空
	 */
	private boolean nullable;

	/**  备注 */
	private String comment;

	/**
	 * 是否自增
	 */
	private boolean autoIncrement;

	/**
	 * 是否主键
	 */
	private boolean primaryKey;

}
