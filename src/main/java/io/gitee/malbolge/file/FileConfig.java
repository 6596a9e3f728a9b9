/*
 * Binds the "file" settings; the mode set selects db and/or oss handling.
 */
package io.gitee.malbolge.file;

import io.gitee.malbolge.annotation.ScanModule;

import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ScanModule
@ConfigurationProperties(prefix = "file")
public class FileConfig
{
    /**
     * Defaults to oss alone when no mode is configured.
     */
    private Set<Mode> mode = Set.of(Mode.oss);

    public enum Mode
    {
        db, oss
    }
}
