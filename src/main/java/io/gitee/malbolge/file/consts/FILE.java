/*
 * Names the data source that file tables are mapped to.
 */
package io.gitee.malbolge.file.consts;

public interface FILE
{
    String DS = "file";
}
