/*
 * Creates and reads URL tickets. encode encrypts a hex uuid with AES under the MD5 of a
 * description of the URL: its scheme, host, port, path, remaining query parameters and fragment.
 * It then appends the result as a query parameter. decode removes that parameter, rebuilds the
 * same key and recovers "ticket:" plus the hex uuid, so any other change to the URL yields a
 * different key. auth issues a ticket URL and runs an auto-login whose login callback stores the
 * session under that ticket key, which SessionInterceptor later reads through the Referer.
 */
package io.gitee.malbolge.session;

import cn.hutool.core.net.url.UrlBuilder;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.model.UserSession;
import io.gitee.malbolge.util.UuidUtil;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具类
 */
public class TicketUtil {

    /**
     * 获取安全内容
     *
     * @param urlBuilder 地址
     * @return 安全内容
     */
    private static byte[] content(UrlBuilder urlBuilder) {
        // Encode and decode must produce identical bytes here, because both parse the URL with
        // UrlBuilder and list query parameters in getQueryMap order. A changed port, path,
        // parameter or fragment changes the key.
        StringBuilder builder = new StringBuilder();
        builder.append("S: ").append(urlBuilder.getScheme());
        builder.append("H: ").append(urlBuilder.getHost());
        builder.append("P: ").append(urlBuilder.getPort());
        builder.append("R: ").append(urlBuilder.getPath());
        urlBuilder.getQuery()
                .getQueryMap()
                .forEach((name, value) ->
                        builder.append("Q: ").append(name).append(" = ").append(value));
        builder.append("F: ").append(urlBuilder.getFragment());
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * md5摘要
     *
     * @param bytes 原始数据
     * @return 摘要数据
     */
    @SneakyThrows
    private static byte[] md5(byte[] bytes) {
        // MD5 yields 16 bytes, which SecretKeySpec accepts as an AES-128 key.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        return messageDigest.digest(bytes);
    }

    /**
     * AES加解密
     *
     * @param encrypt 是否为加密模式(true:加密,false:解密)
     * @param bytes   原始数据
     * @param key     加密密钥
     * @return 处理后的数据
     */
    @SneakyThrows
    private static byte[] aes(boolean encrypt, byte[] bytes, byte[] key) {
        // Cipher.getInstance("AES") uses the provider's default mode and padding, and encode and
        // decode share this method.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(bytes);
    }

    /**
     * 加密
     *
     * @param url  原始地址
     * @param name 参数名称
     * @param uuid 加密内容
     * @return 加密后的url
     */
    static String encode(String url, String name, String uuid) {
        var urlBuilder = UrlBuilder.of(url);
        var query = urlBuilder.getQuery();
        var value = query.get(name);
        // A URL already carrying a non-blank ticket parameter is rejected, because the key must be
        // derived from the URL without it.
        if (StrUtil.isNotBlank(value)) {
            throw new RuntimeException("不可授权的url:" + url);
        }
        var key = content(urlBuilder);
        key = md5(key);
        // HexUtil.decodeHex needs an even-length hex string. The ciphertext is Base64url-encoded
        // without padding so it can sit in a query value.
        var bytes = HexUtil.decodeHex(uuid);
        bytes = aes(true, bytes, key);
        value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // The parameter is added only after the key is computed, mirroring decode, which removes
        // it before hashing.
        query.add(name, value);
        return urlBuilder.toString();
    }

    /**
     * 解密
     *
     * @param url  加密后的url
     * @param name 参数名称
     * @return 票据会话ID
     */
    static String decode(String url, String name) {
        var urlBuilder = UrlBuilder.of(url);
        var query = urlBuilder.getQuery();
        var value = query.get(name);
        if (StrUtil.isBlank(value)) {
            throw new RuntimeException("非授权的url:" + url);
        }
        query.remove(name);
        var key = content(urlBuilder);
        key = md5(key);
        var bytes = Base64.getUrlDecoder().decode(value.toString());
        bytes = aes(false, bytes, key);
        value = HexUtil.encodeHexStr(bytes);
        // The "ticket:" prefix matches the client key that auth's login callback assigns.
        return SessionStorage.TICKET_KEY + value;
    }

    /**
     * 自动授权登录
     *
     * @param url      原始地址
     * @param userKey  用户键
     * @param orgKey   部门键
     * @param duration 凭据有效时间
     * @return 加密后的URL地址
     */
    public static String auth(String url, String userKey, String orgKey, Duration duration) {
        SessionConfig config = SpringApi.getBean(SessionConfig.class);
        var uuid = UuidUtil.uuid4();
        var result = encode(url, config.getTicketKey(), uuid);
        var handler = SpringApi.getBean(AutoLoginHandler.class);
        SessionStorage storage = SpringApi.getBean(SessionStorage.class);
        var session = new UserSession();
        var extra = new SessionExtra(storage, session);
        session.setExtra(extra);
        // The ticket session is stored only if autoLogin calls the session's login callback. It is
        // saved with the caller's duration as its timeout.
        session.setLoginHandler(user -> {
            user.setClientKey(SessionStorage.TICKET_KEY + uuid);
            storage.saveSession(user.getSessionId(), session, duration);
        });
        handler.autoLogin(session, userKey, orgKey);
        return result;
    }

}
