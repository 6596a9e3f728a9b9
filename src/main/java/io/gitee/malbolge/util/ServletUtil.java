package io.gitee.malbolge.util;

import cn.hutool.extra.servlet.JakartaServletUtil;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

public interface ServletUtil {

    /**
     * Takes the proxy headers first, then the remote address.
     */
    static String getClientIP(HttpServletRequest request) {
        return JakartaServletUtil.getClientIP(request);
    }

    /**
     * Null when the cookie is absent.
     */
    static String cookieValue(HttpServletRequest request, String name) {
        Cookie cookie = JakartaServletUtil.getCookie(request, name);
        return cookie == null ? null : cookie.getValue();
    }
}
