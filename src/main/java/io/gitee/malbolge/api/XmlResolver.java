/*
 * Loads XML resources through SpringApi's resolver and queries them with XPath. create and creates
 * wrap each resource that exists in an Api, which parses the document on its first query and
 * caches it. Queries return Attr objects: maps of one element's attributes that keep the element
 * for moving to its parent and children, reading text, and building the positional path used in
 * error messages. Reads go to the live DOM, but edits to an Attr map are never written back to the
 * element.
 */
package io.gitee.malbolge.api;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import lombok.SneakyThrows;

import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * xml配置的解析，路径为xpath，如 /config/objectStorage/*
 */
public interface XmlResolver {

    /**
     * Null when the resource is absent and not required.
     */
    static Api create(boolean required, String resource) {
        // Before SpringApi.init this uses the fallback resolver, so it also works early in
        // startup.
        Resource item = SpringApi.resolver().getResource(resource);
        if (!item.exists()) {
            // Throws for a missing required file; otherwise execution falls through and returns
            // null.
            Assert.isFalse(required, "未找到配置文件：{}", resource);
            return null;
        }
        return new Api(item);
    }

    /**
     * Each location may be a pattern such as classpath*:operate/*.xml.
     */
    @SneakyThrows
    static List<Api> creates(String... resources) {
        List<Api> list = new ArrayList<>();
        for (String resource : resources) {
            // A location without wildcards yields one resource even when the file is absent, hence
            // the exists check; a pattern that matches nothing adds nothing.
            for (Resource item : SpringApi.resolver().getResources(resource)) {
                if (item.exists()) {
                    list.add(new Api(item));
                }
            }
        }
        return list;
    }

    class Api {

        private final Resource resource;

        /**
         * Null until the first parse; later queries reuse it.
         */
        private Document document;

        private Api(Resource resource) {
            this.resource = resource;
        }

        @SneakyThrows
        public void parse() {
            // Parses at most once per Api and closes the stream after reading.
            if (document == null) {
                try (InputStream stream = resource.getInputStream()) {
                    document = XmlUtil.readXML(stream);
                }
            }
        }

        /**
         * Throws when nothing matches.
         */
        public Attr attr(String xpath) {
            List<Attr> attrs = attrs(xpath);
            // Fails with the xpath and the resource description when the list is empty; otherwise
            // returns the first match in document order.
            Assert.notEmpty(attrs, "未找到配置：{}，配置文件：{}", xpath, resource.getDescription());
            return attrs.getFirst();
        }

        public List<Attr> attrs(String xpath) {
            parse();
            // Evaluated against the whole document, so a relative expression starts from the
            // document node.
            NodeList nodes = (NodeList) XmlUtil.getByXPath(xpath, document, XPathConstants.NODESET);
            List<Attr> list = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Only elements become Attr, so selected attribute or text nodes are skipped and
                // an expression such as /a/@b yields an empty list.
                if (nodes.item(i) instanceof Element element) {
                    list.add(new Attr(element, resource.getDescription()));
                }
            }
            return list;
        }
    }

    /**
     * A mutable copy of an element's attributes, in document order.
     */
    class Attr extends LinkedHashMap<String, String> {

        /**
         * transient keeps the DOM node out of serialization; on a deserialized Attr, every method
         * that uses the element throws NullPointerException.
         */
        private final transient Element element;

        /**
         * The resource description, quoted in error messages and passed on to each Attr derived
         * from this one.
         */
        private final String resource;

        private Attr(Element element, String resource) {
            this.element = element;
            this.resource = resource;
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node node = attributes.item(i);
                put(node.getNodeName(), node.getNodeValue());
            }
        }

        public String tagName() {
            return element.getTagName();
        }

        /**
         * The element's path with its position among equal siblings, such as
         * /operate/module[2]/resource[1].
         */
        public String location() {
            StringBuilder builder = new StringBuilder();
            // Walks from this element up through its element ancestors, stopping at the document
            // node, and prepends each step so the root comes first.
            for (Node node = element; node instanceof Element item; node = node.getParentNode()) {
                int index = 1;
                // Counts earlier siblings with the same tag to get a 1-based, XPath-style
                // position; in <m/><r/><m/> the last m gets index 2.
                for (Node prev = item.getPreviousSibling(); prev != null; prev = prev.getPreviousSibling()) {
                    if (prev instanceof Element e && e.getTagName().equals(item.getTagName())) {
                        index++;
                    }
                }
                // Every step carries an index, [1] included, so the path selects exactly one
                // element.
                builder.insert(0, "/" + item.getTagName() + "[" + index + "]");
            }
            return builder.toString();
        }

        public String location(String attr) {
            return location() + "/@" + attr;
        }

        public String resource() {
            return resource;
        }

        /**
         * Null at the document's root element.
         */
        public Attr parent() {
            // Builds a fresh Attr from the parent's current attributes, so edits made to another
            // Attr of that element are not seen.
            return element.getParentNode() instanceof Element parent ? new Attr(parent, resource) : null;
        }

        /**
         * Throws when the attribute is missing or blank.
         */
        public String require(String name) {
            String value = get(name);
            // Reports the attribute as its path plus /@name, for example /config/db[1]/@url.
            Assert.notBlank(value, "缺少配置{}，配置文件：{}", location(name), resource);
            return value;
        }

        public List<Attr> attrs(String childTag) {
            List<Attr> list = new ArrayList<>();
            // Only direct child elements with the tag are returned, not deeper descendants.
            for (Element child : XmlUtil.getElements(element, childTag)) {
                list.add(new Attr(child, resource));
            }
            return list;
        }

        /**
         * The child elements' text by tag, in place of this element's attributes.
         */
        public Attr childMap() {
            // Reuses the constructor for element and resource, then clears the attributes it
            // copied.
            Attr attr = new Attr(element, resource);
            attr.clear();
            // A null tag takes every direct child element.
            for (Element child : XmlUtil.getElements(element, null)) {
                // The value is the trimmed text of the child's whole subtree; a repeated tag keeps
                // the last child, so <a>1</a><a>2</a> gives a=2.
                attr.put(child.getTagName(), StrUtil.trim(child.getTextContent()));
            }
            return attr;
        }

        public String textContent() {
            // Includes the text of all descendants, trimmed at both ends.
            return StrUtil.trim(element.getTextContent());
        }
    }
}
