/*
 * Copies every attribute of each authorize verify element into an indexed list of
 * session.authorize properties.
 */
package io.gitee.malbolge.configurator;

import io.gitee.malbolge.annotation.AutoSpi;
import io.gitee.malbolge.api.XmlResolver;
import io.gitee.malbolge.core.MalbolgeConfigurator;

import java.util.List;
import java.util.Map;

@AutoSpi(MalbolgeConfigurator.class)
public class AuthorizeConfigurator implements MalbolgeConfigurator {

    @Override
    public void configure(Context ctx) {
        List<XmlResolver.Attr> verifies = ctx.attrs("/config/authorize/verify");
        // The element's position is the list index, so attribute path on the second verify becomes
        // session.authorize[1].[path].
        for (int i = 0, size = verifies.size(); i < size; i++) {
            XmlResolver.Attr verify = verifies.get(i);
            for (Map.Entry<String, String> entry : verify.entrySet()) {
                ctx.property("session.authorize[" + i + "].[" + entry.getKey() + "]", entry.getValue());
            }
        }
    }

    @Override
    public boolean supportReload() {
        return true;
    }
}
