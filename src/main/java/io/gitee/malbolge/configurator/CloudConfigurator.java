/*
 * Wires service discovery from the XML cloud section. When the context reports initialize, it
 * imports discovery and Feign support and maps the cloud element's attributes onto Nacos discovery
 * settings. Each child element of the cloud section is also written as a static instance for the
 * simple discovery client, whatever initialize reports. Setting cloud.enabled to false skips both
 * steps.
 */
package io.gitee.malbolge.configurator;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Cloud 配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class CloudConfigurator implements MalbolgeConfigurator {

    /**
     * cloud配置
     * <p>
     *
     * @param ctx 构造参数
     * @throws Throwable 异常
     */
    @Override
    public void configure(Context ctx) throws Throwable {
        // A missing cloud.enabled property counts as true, so the section is on unless it is
        // switched off explicitly.
        String enabled = ctx.props().getProperty("cloud.enabled", Boolean.TRUE.toString());
        if (!BooleanUtil.toBoolean(enabled)) {
            return;
        }
        // The Spring import and the Nacos setup run only when initialize is true. The static
        // instance list below is written in either case.
        if (ctx.initialize()) {
            ctx.importSpring(Importer.class);
            XmlResolver.Attr cloud = ctx.attr("/config/cloud", false);
            if (MapUtil.isNotEmpty(cloud)) {
                // type is removed so it is not copied as a Nacos key. A blank type means nacos,
                // and any other value throws.
                String type = cloud.remove("type");
                if (StrUtil.isBlank(type)) {
                    type = "nacos";
                }
                if (!"nacos".equals(type)) {
                    throw new RuntimeException("不支持的cloud类型：" + type);
                }
                cloud.forEach((k, v) -> ctx.property("spring.cloud.nacos.discovery." + k, v));

                // An explicit metadata context-path wins; otherwise the servlet context path is
                // reused. Either way it is normalised, so a missing value is written as an empty
                // string.
                String key = "spring.cloud.nacos.discovery.metadata.context-path";
                String contextPath = ctx.props().getProperty(key);
                if (StrUtil.isBlank(contextPath)) {
                    contextPath = ctx.props().getProperty("server.servlet.context-path");
                }
                contextPath = handleContextPath(contextPath);
                ctx.property(key, contextPath);
                ctx.property("spring.cloud.nacos.discovery.enabled", true);
            }
        }
        // Each child element is one service: its tag name is the service id, and url is required.
        List<XmlResolver.Attr> services = ctx.attrs("/config/cloud/*");
        if (services.isEmpty()) {
            return;
        }

        // Grouping keeps insertion order, so repeated tags for one service become instances [0],
        // [1] and so on, in file order.
        LinkedMultiValueMap<String, String> urls = new LinkedMultiValueMap<>();
        for (XmlResolver.Attr service : services) {
            String name = service.tagName();
            urls.add(name, service.require("url"));
        }
        urls.forEach((name, serviceUrls) -> {
            for (int i = 0, size = serviceUrls.size(); i < size; i++) {
                String url = serviceUrls.get(i);
                URI uri = URI.create(url);
                String host = uri.getHost();
                // URI.getPort returns -1 when the url has no explicit port, and that -1 is written
                // as is.
                int port = uri.getPort();
                boolean secure = "https".equals(uri.getScheme());
                String contextPath = handleContextPath(uri.getPath());
                String prefix = "spring.cloud.discovery.client.simple.instances." + name + "[" + i + "].";
                ctx.property(prefix + "instance-id", url);
                ctx.property(prefix + "service-id", name);
                ctx.property(prefix + "host", host);
                ctx.property(prefix + "port", port);
                ctx.property(prefix + "secure", secure);
                ctx.property(prefix + "metadata.context-path", contextPath);
            }
        });
    }

    /**
     * 处理 contextPath
     * <p>
     *
     * @param contextPath contextPath
     * @return String
     */
    private String handleContextPath(String contextPath) {
        // Trims the value, turns null or blank into an empty string, then drops one trailing
        // slash. So " /app/ " becomes /app, and / becomes an empty string.
        contextPath = StrUtil.trim(contextPath);
        if (StrUtil.isBlank(contextPath)) {
            contextPath = "";
        }
        contextPath = StrUtil.removeSuffix(contextPath, "/");
        return contextPath;
    }

    /**
     * ProjectPropertyConfigurator 执行后处理
     * <p>
     *
     * @return Class[]
     */
    @Override
    public Set<Class<? extends MalbolgeConfigurator>> after() {
        // Lists ProjectPropertyConfigurator as the configurator to follow, so properties it
        // writes, such as server.servlet.context-path, can be read in configure.
        return Set.of(ProjectPropertyConfigurator.class);
    }

    /**
     * 导入的类
     */
    @EnableDiscoveryClient
    @EnableFeignClients(basePackages = "${spring.main.base-package}")
    static class Importer {

    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
