/*
 * Reads operation-log settings from XML and resolves each request to the log entry that describes
 * it. create reads the main project config first and then each module config, turning every module
 * resource into an ApiOperate and every option under it into an OptionRule. Codes are joined into
 * a hierarchy of project, module and resource, and the whole set is checked for clashes before the
 * resolver is built. match then searches those entries in load order and picks the first resource
 * that matches, then the first of its rules that holds.
 */
package io.gitee.malbolge.operate;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.api.AntPath;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.api.XmlResolver.Api;
import io.gitee.malbolge.api.XmlResolver.Attr;
import io.gitee.malbolge.util.ExpressionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.springframework.expression.EvaluationContext;
import org.springframework.util.LinkedMultiValueMap;

/**
 * API解析类
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApiResolver {

    /**
     * Resources in load order: main config first, then module configs in the order passed; match
     * depends on this order.
     */
    private final List<ApiOperate> operates;

    /**
     * 根据配置创建解析类
     *
     * @param projectConfig 项目内码配置
     * @param moduleConfigs 模块配置
     * @return ApiResolver
     */
    public static ApiResolver create(String projectConfig, String... moduleConfigs) {
        ArrayList<ApiOperate> operates = new ArrayList<>();
        // If no resolver is returned, the list stays empty and match will return null for every
        // request.
        XmlResolver.Api resolver = XmlResolver.create(false, projectConfig);
        if (resolver != null) {
            resolver.parse();
            Attr project = resolver.attr("/operate/project");
            Attr info = project.childMap();
            // The project code must be 6 characters and is used as the prefix of every module
            // code.
            String projectCode = getCode(info, true, CodeLen.PROJECT, true);
            parse(resolver, projectCode, operates, true);
            List<Api> list = XmlResolver.creates(moduleConfigs);
            for (Api item : list) {
                item.parse();
                // Module configs pass main=false, so their module codes must start with '0' while
                // main-config module codes must not; the two sets can never clash.
                parse(item, projectCode, operates, false);
            }
            HashMap<String, Set<String>> moduleCheck = new HashMap<>();
            LinkedMultiValueMap<String, OperateInfo> functionCheck = new LinkedMultiValueMap<>();
            operates.forEach(operate -> {
                // A set of names per module code, so the same code repeated with the same name
                // passes, but one code with two names is reported.
                moduleCheck.computeIfAbsent(operate.getModuleCode(), k -> new HashSet<>()).add(operate.getModuleName());
                functionCheck.add(operate.getFunctionCode(), operate);
                // A rule that keeps its resource's code is not counted again; a rule whose own
                // code equals another resource's or rule's code is counted and reported.
                operate.getRules().forEach(rule -> {
                    if (ObjUtil.notEqual(operate.getFunctionCode(), rule.getFunctionCode())) {
                        functionCheck.add(rule.getFunctionCode(), rule);
                    }
                });
            });
            String moduleCheckMsg = moduleCheck.entrySet().stream().filter(entry -> entry.getValue().size() > 1)
                    .map(entry -> entry.getKey() + "：" + String.join("、", entry.getValue()))
                    .collect(Collectors.joining("\n"));
            String functionCheckMsg = functionCheck.entrySet().stream().filter(entry -> entry.getValue().size() > 1)
                    .map(entry -> entry.getKey() + "：" +
                            entry.getValue().stream().map(OperateInfo::getFunctionName)
                                    .collect(Collectors.joining("、"))).collect(Collectors.joining("\n"));
            StringBuilder builder = new StringBuilder();
            if (StrUtil.isNotBlank(moduleCheckMsg)) {
                builder.append("模块代码重复：").append(moduleCheckMsg).append("\n");
            }
            if (StrUtil.isNotBlank(functionCheckMsg)) {
                builder.append("资源代码重复：").append(functionCheckMsg).append("\n");
            }
            // All clashes are collected into one exception, so a config with several problems
            // reports them all at once.
            if (!builder.isEmpty()) {
                throw new RuntimeException("操作日志配置错误：" + builder);
            }
        }
        return new ApiResolver(operates);
    }

    private static void parse(Api resolver, String projectCode, List<ApiOperate> operates, boolean main) {
        List<Attr> modules = resolver.attrs("/operate/module");
        for (Attr module : modules) {
            // The module code is the 6-character project code plus a 3-character module code, e.g.
            // "100001" + "101" = "100001101".
            String moduleCode = projectCode + getCode(module, true, CodeLen.MODULE, main);
            String moduleName = module.require("name");
            List<Attr> resources = module.attrs("resource");
            for (Attr resource : resources) {
                ApiOperate operate = new ApiOperate();
                operate.setUrl(resource.require("url"));
                // An empty methods list is treated by match as accepting every HTTP method.
                operate.setMethods(StrUtil.split(resource.get("method"), ','));
                operate.setRules(new ArrayList<>());
                // Resource codes are also 3 characters; the leading-zero rule is not applied
                // because the tag is not "module".
                String resourceCode = getCode(resource, true, CodeLen.MODULE, main);
                operate.setType(resource.require("type"));
                operate.setModuleCode(moduleCode);
                operate.setModuleName(moduleName);
                // Function code example: module "100001101" plus resource "001" gives
                // "100001101001", 12 characters.
                operate.setFunctionCode(moduleCode + resourceCode);
                operate.setFunctionName(resource.require("name"));
                List<Attr> options = resource.attrs("option");
                for (Attr option : options) {
                    OptionRule rule = new OptionRule();
                    rule.setExpression(ExpressionUtil.parseExpression(option.textContent()));
                    rule.setType(StrUtil.blankToDefault(option.get("type"), operate.getType()));
                    rule.setModuleCode(moduleCode);
                    rule.setModuleName(moduleName);
                    // An option without a code falls back to its resource's code; its type and
                    // name fall back to the resource's in the same way.
                    rule.setFunctionCode(moduleCode + StrUtil.blankToDefault(getCode(option, false, CodeLen.MODULE,
                            main), resourceCode));
                    rule.setFunctionName(StrUtil.blankToDefault(option.get("name"), operate.getFunctionName()));
                    operate.getRules().add(rule);
                }
                operates.add(operate);
            }
        }
    }

    /**
     * Returns null only when require is false and the attribute is absent; a present value must
     * have exactly the given length.
     */
    private static String getCode(Attr attr, boolean require, int length, boolean main) {
        String name = "code";
        String value = require ? attr.require(name) : attr.get(name);
        if (value != null) {
            if (StrUtil.length(value) != length) {
                throw new RuntimeException("配置错误" + attr.location(name) + "，" + value + "应该为" + length + "位，配置文件" +
                        "：" + attr.resource());
            }
            // The '0' prefix check applies only to module tags: main-config modules must not start
            // with '0', module-config modules must.
            if ("module".equals(attr.tagName())) {
                if (main) {
                    if (StrUtil.startWith(value, '0')) {
                        throw new RuntimeException("配置错误" + attr.location(name) + "，" + value + "不能以0开头，配置文件" +
                                "：" + attr.resource());
                    }
                } else {
                    if (!StrUtil.startWith(value, '0')) {
                        throw new RuntimeException("配置错误" + attr.location(name) + "，" + value + "必须以0开头，配置文件" +
                                "：" + attr.resource());
                    }
                }
            }
        }
        return value;
    }

    /**
     * The expression context is built once per call and shared by every rule that is evaluated.
     */
    public OperateInfo match(String path, String method, Object complex) {
        EvaluationContext context = ExpressionUtil.newContext(complex);
        ExpressionUtil.bindStaticMethod(context, StrUtil.class);
        for (ApiOperate operate : operates) {
            // The method check ignores case, and a resource with no methods accepts every method;
            // the URL is matched as an Ant pattern.
            if ((CollUtil.isEmpty(operate.getMethods()) || operate.getMethods().stream()
                    .anyMatch(item -> StrUtil.equalsIgnoreCase(method, item)))
                    && AntPath.match(operate.getUrl(), path)) {
                List<OptionRule> rules = operate.getRules();
                // Only an expression that evaluates to TRUE selects a rule; false or null moves on
                // to the next rule.
                OptionRule result = rules.stream().filter(rule ->
                        Boolean.TRUE.equals(rule.getExpression().getValue(context, Boolean.class))).findFirst().orElse(null);
                // The first matching resource ends the search, so later resources are never
                // checked even if their patterns also match.
                return result == null ? operate : result;
            }
        }
        return null;
    }

    /**
     * 代码长度定义
     *
     * @see #getCode(Attr, boolean, int, boolean)
     */
    private static class CodeLen {

        // 项目
        public static final int PROJECT = 6;

        // 模块
        public static final int MODULE = 3;

    }

}
