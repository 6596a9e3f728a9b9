/*
 * Maps each child of the objectStorage section to an oss client named by its tag. It writes the
 * client's attributes under prop and each bucket child's attributes under buckets.[name]. Exactly
 * one default client is required, and each client needs exactly one default bucket: the one marked
 * default=true, or the only one.
 */
package io.gitee.malbolge.configurator;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.BooleanUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 对象存储服务
 */
@AutoSpi(MalbolgeConfigurator.class)
public class ObjectStorageConfigurator implements MalbolgeConfigurator {

    /**
     * 对象存储服务的配置
     * <p>
     *
     * @param ctx 构造参数
     */
    @Override
    public void configure(Context ctx) {
        List<XmlResolver.Attr> services = ctx.attrs("/config/objectStorage/*");
        if (services.isEmpty()) {
            return;
        }


        Set<String> service = new HashSet<>();
        String defaultService = null;
        for (XmlResolver.Attr item : services) {
            String name = item.tagName();
            // add returns false for a tag already seen, so a duplicate client name fails with its
            // location.
            Assert.isTrue(service.add(name), "重复的oss服务：{}", item.location());
            String defaulted = item.remove("default");
            if (BooleanUtil.toBoolean(defaulted) || services.size() == 1) {
                Assert.isNull(defaultService, "配置了多个默认oss服务");
                defaultService = name;
            }
            // Client attributes go under prop, e.g. endpoint becomes
            // oss.clients.[s3].prop.endpoint, which keeps them apart from the buckets key.
            item.forEach((k, v) -> ctx.property("oss.clients.[" + name + "].prop." + k, v));

            List<XmlResolver.Attr> buckets = item.attrs("bucket");
            String defaultBucket = null;
            for (int i = 0; i < buckets.size(); i++) {
                XmlResolver.Attr bucketAttr = buckets.get(i);
                // Bucket attributes are read with get, not removed, so name and any default flag
                // are copied too. A bucket marked default=false keeps default=false.
                String bucket = bucketAttr.get("name");
                Assert.notBlank(bucket, "{} 桶未命名", bucketAttr.location());
                if (BooleanUtil.toBoolean(bucketAttr.get("default")) || buckets.size() == 1) {
                    Assert.isNull(defaultBucket, "{} 配置了多个默认桶", item.location());
                    defaultBucket = bucket;
                }
                bucketAttr.forEach((k, v) -> ctx.property("oss.clients.[" + name + "].buckets.[" + bucket + "]." + k, v));
            }
            // A client with no bucket children ends with no default bucket and fails here, as does
            // one with several buckets but none marked default.
            Assert.notNull(defaultBucket, "{} 未配置默认桶", item.location());
            ctx.property("oss.clients.[" + name + "].buckets.[" + defaultBucket + "].default", true);
        }
        Assert.notNull(defaultService, "未配置默认oss服务");
        // Fails when several clients exist and none is marked default.
        ctx.property("oss.clients.[" + defaultService + "].default", true);
    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
