package io.gitee.malbolge.model;

/** 接口状态码 */
public interface ApiCode {

    /**
     * Negative codes, kept apart from the 200 and 500 that ApiResult sets.
     */
    int MISS_CERT = -101; //未持证书
    int MISS_AUTHORIZE = -102; //未授权
    int INVALID_TOKEN = -103; // 无效的token
    int INVALID_SESSION = -104; //会话无效
    int INVALID_SSO_SESSION = -105; //单点登录会话无效
    int API_UNAUTHORIZED = -106; // 无接口权限

}
