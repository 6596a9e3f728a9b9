/*
 * Spring-bound configuration holder for the dict property prefix; it declares no properties.
 */
package io.gitee.malbolge.dict;

import io.gitee.malbolge.annotation.ScanModule;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ScanModule
@Data
@ConfigurationProperties(prefix = "dict")
public class DictConfig {

}
