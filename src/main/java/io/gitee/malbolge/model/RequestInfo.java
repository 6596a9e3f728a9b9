/*
 * Serializable Lombok data bean holding a request's path, method, content type and length, remote
 * address, and an untyped complex value.
 */
package io.gitee.malbolge.model;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/** 请求信息 */
@Data
public class RequestInfo implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private String path;

    private String method;

    private String contentType;

    private int contentLength;
    
    private String remoteAddr;

    private Object complex;
}
