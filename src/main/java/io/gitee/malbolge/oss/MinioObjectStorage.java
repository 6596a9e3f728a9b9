/*
 * Adapts the ObjectStorage interface to a MinIO client. init builds one MinioClient from the url,
 * username and password properties. get, put and remove each pass a bucket and an object name to
 * that client. The client field is the only state, so init must run first, and each operation
 * asserts that it has.
 */
package io.gitee.malbolge.oss;

import cn.hutool.core.lang.Assert;

import io.gitee.malbolge.annotation.AutoSpi;
import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;

import java.io.InputStream;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * minio的实现
 */
@AutoSpi(value = ObjectStorage.class, name = "minio")
@SuppressWarnings("unused")
public class MinioObjectStorage implements ObjectStorage {

    private MinioClient client;

    @Override
    public void init(Properties prop) {
        // A second init on the same instance fails this assertion rather than replacing the
        // existing client.
        Assert.isNull(this.client, "minio已初始化");
        String url = prop.getProperty(URL);
        String username = prop.getProperty(USERNAME);
        String password = prop.getProperty(PASSWORD);
        this.client = MinioClient.builder()
                .endpoint(url)
                .credentials(username, password)
                .build();
    }

    @Override
    @SneakyThrows
    @SuppressWarnings("DuplicatedCode")
    public InputStream get(String bucket, String object) {
        // The field is read into a local once, so the null check and the call use the same
        // reference.
        MinioClient client = this.client;
        Assert.notNull(client, "minio尚未初始化");
        return client.getObject(GetObjectArgs.builder()
                .bucket(bucket)
                .object(object)
                .build());
    }

    @Override
    @SneakyThrows
    public void put(String bucket, String object, InputStream stream, long length) {
        MinioClient client = this.client;
        Assert.notNull(client, "minio尚未初始化");
        // A part size of -1 leaves it to the MinIO client to choose part sizes from the given
        // length.
        client.putObject(PutObjectArgs.builder()
                .bucket(bucket)
                .object(object)
                .stream(stream, length, -1)
                .build());
    }

    @Override
    @SneakyThrows
    public void remove(String bucket, String object) {
        MinioClient client = this.client;
        Assert.notNull(client, "minio尚未初始化");
        client.removeObject(RemoveObjectArgs.builder()
                .bucket(bucket)
                .object(object)
                .build());
    }
}
