/*
 * Maps one row of sys_file in the file data source. It holds a file's name, suffix, size, optional
 * content bytes and extra data, plus the table name and key of the record it is linked to.
 */
package io.gitee.malbolge.file.entity;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import io.gitee.malbolge.basic.entity.SysFieldEntity;
import io.gitee.malbolge.file.consts.FILE;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@Table(value = "sys_file", dataSource = FILE.DS)
@NoArgsConstructor
@AllArgsConstructor
public class SysFile extends SysFieldEntity
{
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The key is a string filled on insert by the generator registered as "uuid", so callers leave
     * it empty.
     */
    @Id(keyType = KeyType.Generator, value = "uuid")
    private String id;
    /**
     * 表名
     */
    @Column
    private String linkName;
    /**
     * 主键
     */
    @Column
    private String linkId;
    /**
     * 文件名
     */
    @Column
    private String fileName;
    /**
     * 文件内容
     */
    @Column(isLarge = true)
    private byte[] fileContent;
    /**
     * 后缀
     */
    @Column
    private String fileSuffix;
    /**
     * 文件大小
     */
    @Column
    private Long fileSize;
    @Column
    private String dxccId;
    /**
     * 额外数据
     */
    @Column(isLarge = true)
    private String data;
    /**
     * 备注
     */
    @Column
    private String remark;
}
