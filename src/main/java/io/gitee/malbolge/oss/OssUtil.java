/*
 * Static entry point that turns a client name into a lazily created ObjectStorage and sends get,
 * put and remove to the default client. A name falls back from the argument to oss.client and then
 * to the empty key, which ObjectStorageConfig maps to the default client. That client's impl
 * property, or minio when it is absent, selects a named SPI provider. Clients are cached per
 * resolved name, and every lookup needs ObjectStorageConfig to have set config first. hash turns
 * an object name into a bucket name, optionally spreading names over numbered buckets.
 */
package io.gitee.malbolge.oss;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.api.SpringApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.ServiceLoader.Provider;
import java.util.concurrent.ConcurrentHashMap;

/**
 * oss的工厂类
 */
@SuppressWarnings("unused")
public class OssUtil {

    /**
     * 客户端map
     */
    private static final Map<String, ObjectStorage> clientMap = new ConcurrentHashMap<>();

    /**
     * 提供者map
     */
    private static final Map<String, Provider<ObjectStorage>> providerMap = SpringApi.spiNamed(ObjectStorage.class, false);

    /**
     * 配置
     */
    static ObjectStorageConfig config;

    /**
     * This fails until ObjectStorageConfig.afterPropertiesSet has assigned the static field.
     */
    private static ObjectStorageConfig config() {
        ObjectStorageConfig config = OssUtil.config;
        Assert.notNull(config, "OssUtil未初始化");
        return config;
    }

    /**
     * 初始化客户端
     *
     * @param name 名称
     * @return 客户端
     */
    private static ObjectStorage init(String name) {
        ClientConfig config = clientConfig(name);
        // The same Properties object is then passed whole to init, so impl sits alongside url,
        // username and password.
        String impl = config.getProp().getProperty("impl", "minio");
        Provider<ObjectStorage> provider = providerMap.get(impl);
        Assert.notNull(provider, "未找到oss的实现：{}", impl);
        ObjectStorage client = provider.get();
        client.init(config.getProp());
        return client;
    }

    /**
     * 客户端名称
     */
    private static String clientName(String name) {
        // A blank argument falls back to oss.client. If that is blank as well, the empty key
        // selects the client flagged default.
        if (StrUtil.isBlank(name)) {
            name = config().getClient();
        }
        if (StrUtil.isBlank(name)) {
            name = "";
        }
        return name;
    }

    /**
     * 桶名称
     */
    private static String bucketName(String name) {
        // Resolves the same way as clientName, using oss.bucket and then the empty key for the
        // default bucket.
        if (StrUtil.isBlank(name)) {
            name = config().getBucket();
        }
        if (StrUtil.isBlank(name)) {
            name = "";
        }
        return name;
    }

    /**
     * 客户端配置
     *
     * @param name 名称
     * @return 配置
     */
    private static ClientConfig clientConfig(String name) {
        ClientConfig config = config().getClients().get(name);
        Assert.notNull(config, "未找到oss配置：{}", name);
        return config;
    }

    /**
     * 获取客户端
     *
     * @param name 名称
     * @return 客户端
     */
    public static ObjectStorage client(String name) {
        name = clientName(name);
        // computeIfAbsent builds each client at most once per resolved name. For example, null and
        // a blank string both resolve to the same key and share one instance.
        return clientMap.computeIfAbsent(name, OssUtil::init);
    }

    /**
     * 获取对象
     *
     * @param bucket 桶
     * @param name   名称
     * @return 对象
     */
    public static InputStream get(String bucket, String name) {
        // The bucket argument is passed through unchanged. These helpers always use the default
        // client and never resolve bucket names.
        return client(null).get(bucket, name);
    }

    /**
     * 保存到oss
     *
     * @param bucket 桶
     * @param name   名称
     * @param stream 流
     * @throws IOException IO异常
     */
    public static void put(String bucket, String name, InputStream stream) throws IOException {
        client(null).put(bucket, name, stream);
    }

    /**
     * 保存到oss
     *
     * @param bucket 桶
     * @param name   名称
     * @param stream 流
     * @param size   大小
     */
    public static void put(String bucket, String name, InputStream stream, long size) {
        client(null).put(bucket, name, stream, size);
    }

    /**
     * 删除
     *
     * @param bucket 桶
     * @param name   名称
     */
    public static void remove(String bucket, String name) {
        client(null).remove(bucket, name);
    }

    /**
     * 对名称进行hash
     */
    public static String hash(String client, String bucket, String name) {
        client = clientName(client);
        bucket = bucketName(bucket);
        ClientConfig config = clientConfig(client);
        Map<String, BucketConfig> buckets = config.getBuckets();
        BucketConfig bucketConfig = buckets.get(bucket);
        // This fails when the resolved client has no bucket under the resolved name. That includes
        // the empty key when no bucket is flagged default.
        Assert.notNull(bucketConfig, "oss服务 {} 配置桶 {}", client, bucket);

        // With no size, the configured bucket name is returned as is. With size 4 and a name whose
        // hashCode is -7, -7 % 4 is -3 and abs gives 3, so the result is the bucket name followed
        // by 3. The suffix always falls between 0 and size-1.
        return bucketConfig.getSize() == null ?
                bucketConfig.getName() :
                bucketConfig.getName() + Math.abs(name.hashCode() % bucketConfig.getSize());
    }
}
