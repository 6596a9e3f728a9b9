package io.gitee.malbolge.oss;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 对象存储Spi
 */
public interface ObjectStorage {

    /**
     * url的key
     */
    String URL = "url";

    /**
     * 用户名的key
     */
    String USERNAME = "username";

    /**
     * 密码的key
     */
    String PASSWORD = "password";

    /**
     * 初始化
     *
     * @param prop 配置
     */
    void init(final Properties prop);

    /**
     * 获取对象
     *
     * @param bucket 桶
     * @param name   名称
     * @return 对象
     */
    InputStream get(final String bucket, final String name);

    /**
     * 保存到oss
     *
     * @param bucket 桶
     * @param name   名称
     * @param stream 流
     * @throws IOException IO异常
     */
    default void put(final String bucket, final String name, final InputStream stream) throws IOException {
        // available() counts only the bytes readable without blocking. Use this overload only with
        // streams whose available() equals the full length, such as an in-memory stream.
        this.put(bucket, name, stream, stream.available());
    }

    /**
     * 保存到oss
     *
     * @param bucket 桶
     * @param name   名称
     * @param stream 流
     * @param size   大小
     */
    void put(final String bucket, final String name, final InputStream stream, final long size);

    /**
     * 删除
     *
     * @param bucket 桶
     * @param name   名称
     */
    void remove(final String bucket, final String name);
}
