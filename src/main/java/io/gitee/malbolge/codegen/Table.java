package io.gitee.malbolge.codegen;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.Setter;

/**
 * 表
 */
@Data
@Setter(AccessLevel.PACKAGE)
@Builder(access = AccessLevel.PACKAGE)
public class Table {

	/**
	 * 表名称
	 */
	private String name;

	/**
	 * 模式
	 */
	private String schema;

	/**
	 * 目录
	 */
	private String catalog;

	/**
	 * 类型：TABLE 或 VIEW
	 */
	private String type;

	/**  备注 */
	private String comment;

	/**
	 * 列
	 */
	private List<Column> columns;

}
