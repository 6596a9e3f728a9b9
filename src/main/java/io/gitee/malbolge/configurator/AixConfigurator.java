/*
 * Turns each chat element under the AI server entries into properties for an OpenAI chat client,
 * keyed by the chat's id. The enclosing server's attributes go under aix.openAiChat.[id], and the
 * chat's own attributes go under that key's options.
 */
package io.gitee.malbolge.configurator;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ai-x的配置
 */
@AutoSpi(MalbolgeConfigurator.class)
public class AixConfigurator implements MalbolgeConfigurator {

    @Override
    public void configure(Context ctx) throws Throwable {
        Set<String> set = new HashSet<>();
        List<XmlResolver.Attr> chats = ctx.attrs("/config/aiServers/aiServer/chat");
        for (XmlResolver.Attr chat : chats) {
            String id = chat.remove("id");
            // The id must be non-blank, and set.add rejects an id already seen in any server, so
            // two chats that share an id fail here.
            Assert.notBlank(id, "ai-chat未声明id", chat.location());
            Assert.isTrue(set.add(id), "重复ai-chat的服务：{}", chat.location());
            XmlResolver.Attr parent = chat.parent();
            // Removing impl keeps it out of the copied properties. A second chat under the same
            // server then finds it gone and falls back to openai.
            String impl = parent.remove("impl");
            if (StrUtil.isBlank(impl)) {
                impl = "openai";
            }
            if ("openai".equals(impl)) {
                String prefix = "aix.openAiChat.[" + id + "].";
                // Example: id gpt with server attribute base-url gives
                // aix.openAiChat.[gpt].base-url, and chat attribute model gives
                // aix.openAiChat.[gpt].options.model.
                parent.forEach((k, v) -> ctx.property(prefix + k, v));
                chat.forEach((k, v) -> ctx.property(prefix + "options." + k, v));
            } else {
                throw new RuntimeException("不支持的ai服务实现：" + impl + "，" + parent.location());
            }
        }
    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
