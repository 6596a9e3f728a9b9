/*
 * Runs as a Spring Boot run listener once the context is prepared and before it is refreshed. It
 * hands the context to SpringApi, parses the required classpath malbolge.xml, then runs every
 * ServiceLoader MalbolgeConfigurator in the order Dependent.sequence gives. It serves as the
 * configurators' Context, so their XML queries use the one parsed document and their properties
 * land in one map. That map backs a property source already in the environment, so each
 * configurator sees the keys written before it.
 */
package io.gitee.malbolge.core;

import cn.hutool.core.util.ServiceLoaderUtil;

import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.util.Dependent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.util.ClassUtils;

/**
 * 配置执行器：容器刷新前读取 classpath:malbolge.xml，发布为属性 malbolge.xml，再依次执行所有配置
 */
public class MalbolgeRunListener implements SpringApplicationRunListener, MalbolgeConfigurator.Context {

    public static final String XML = "malbolge.xml";

    private final SpringApplication application;

    /**
     * Backs the malbolge.xml property source by reference, so later puts show up in the
     * environment without adding the source again.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    private ConfigurableApplicationContext context;

    private XmlResolver.Api api;

    /**
     * Spring Boot builds run listeners through this constructor signature; args is not kept.
     */
    public MalbolgeRunListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    @Override
    @SneakyThrows
    public void contextPrepared(ConfigurableApplicationContext context) {
        this.context = context;
        SpringApi.init(context);
        api = XmlResolver.create(true, "classpath:" + XML);
        // Parses eagerly, so a malformed file fails startup here rather than at the first query.
        api.parse();
        // Below the program's own sources, so its settings and arguments override the XML.
        context.getEnvironment().getPropertySources().addLast(new MapPropertySource(XML, properties));
        // Publishes the parsed Api object itself as the value of the property malbolge.xml.
        property(XML, api);
        // The package of the primary source, where the program's own mappers and clients live.
        application.getAllSources().stream().filter(Class.class::isInstance).findFirst().ifPresent(source ->
                property("spring.main.base-package", ClassUtils.getPackageName((Class<?>) source)));
        // Configurators are created with their no-arg constructors and, unlike SpringApi.spiLoad,
        // are not autowired.
        List<MalbolgeConfigurator> configurators = ServiceLoaderUtil.loadList(MalbolgeConfigurator.class);
        for (MalbolgeConfigurator configurator : Dependent.sequence(configurators)) {
            configurator.configure(this);
        }
    }

    @Override
    public String projectName() {
        return SpringApi.projectName();
    }

    @Override
    public boolean initialize() {
        // This listener drives only the first configure pass, so it reports true.
        return true;
    }

    @Override
    public ConfigurableEnvironment props() {
        return context.getEnvironment();
    }

    @Override
    public XmlResolver.Attr attr(String path) {
        return api.attr(path);
    }

    @Override
    public XmlResolver.Attr attr(String path, boolean required) {
        List<XmlResolver.Attr> attrs = api.attrs(path);
        if (attrs.isEmpty()) {
            // The required form throws, naming the path.
            return required ? api.attr(path) : null;
        }
        return attrs.getFirst();
    }

    @Override
    public List<XmlResolver.Attr> attrs(String path) {
        return api.attrs(path);
    }

    @Override
    public void property(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public void defaultSource(PropertySource<?> source) {
        // addLast also puts the source below the malbolge.xml map, so properties from the XML win
        // over it.
        props().getPropertySources().addLast(source);
    }

    @Override
    public void importSpring(Class<?> type) {
        ((GenericApplicationContext) context).registerBean(type);
    }

    @Override
    public <T> T prop2bean(String prefix, Bindable<T> bindable) {
        return SpringApi.prop2bean(prefix, bindable);
    }
}
