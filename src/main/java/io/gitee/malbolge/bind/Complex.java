/*
 * Merges a request's parameters, body object and uploaded file parts into one ordered tree keyed
 * by path segments, which can be printed as indented text. make normalizes parameter and part
 * names and flattens the body into path strings with flatten. While flattening, it absorbs
 * parameters that share a path, then replays every flat path through set to build nested Complex
 * nodes. A node keeps its own value under the "=" key, empty maps and lists survive as nodes
 * holding "{}" or "[]", and uploaded files appear as File records. print renders the tree for both
 * toString and %s formatting.
 */
package io.gitee.malbolge.bind;

import cn.hutool.core.map.MapWrapper;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.gitee.malbolge.resolver.TypeResolver;

import jakarta.servlet.http.Part;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Formattable;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

public class Complex extends MapWrapper<String, Object> implements Formattable {

    public static final String EMPTY_MAP = "{}";

    public static final String EMPTY_LIST = "[]";

    /**
     * Serialized property name of a File record, so a file leaf is written as {"@": fileName} by
     * Jackson.
     */
    private static final String FILE = "@";

    /**
     * Key under which a node stores its own value, letting a scalar and nested keys share one
     * path.
     */
    private static final String SELF = "=";

    /**
     * Splits on CRLF, CR or LF so print can re-indent every line of a multi-line value.
     */
    private static final Pattern splitter = Pattern.compile("\r\n|\r|\n");

    private Complex() {
        super(new LinkedHashMap<>());
    }

    private record File(@JsonProperty(Complex.FILE) String name) {
    }

    /**
     * Walks the body depth-first and writes one string per leaf path into result, in encounter
     * order. Parameters in append whose normalized name equals a list or scalar path are removed
     * from append and merged in, so make does not add them a second time. The input maps and lists
     * are modified in place.
     */
    private static void flatten(String prefix, Object object, Map<String, String[]> append, Map<String, String> result) {
        if (object instanceof Map<?, ?> map) {
            // Drops null keys and keys TypeResolver does not accept as property names, removing
            // them from the body map itself.
            map.keySet().removeIf(key -> key == null || !TypeResolver.isNormalizeProperty(key.toString()));
            if (map.isEmpty()) {
                // An empty map still leaves a marker so its path is kept in the tree.
                result.put(prefix, EMPTY_MAP);
            } else {
                map.forEach((key, value) -> {
                    // Top-level keys get no leading dot; key b under prefix a becomes a.b.
                    String path = prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key;
                    flatten(path, value, append, result);
                });
            }
        } else if (object instanceof List<?> list) {
            //合并 param 的 参数
            String[] param = append.remove(prefix);
            // Parameter values at the list's path are appended after the body's items, skipping
            // empty strings: body list [x] plus values y and "" gives a[0]=x, a[1]=y.
            if (ArrayUtil.isNotEmpty(param)) {
                for (String value : param) {
                    //跳过空字符串
                    if (!value.isEmpty()) {
                        ((List) list).add(value);
                    }
                }
            }
            if (list.isEmpty()) {
                result.put(prefix, EMPTY_LIST);
            } else {
                // Size is read after the merge, so appended parameters are indexed as well.
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    flatten(prefix + '[' + i + ']', list.get(i), append, result);
                }
            }
        } else {
            //合并 param 的 参数
            String[] param = append.remove(prefix);
            String value = StrUtil.toStringOrNull(object);
            // With matching parameters a scalar turns into a list: body a=x plus parameters y, z
            // gives a[0]=x, a[1]=y, a[2]=z.
            if (ArrayUtil.isEmpty(param)) {
                result.put(prefix, value);
            } else {
                result.put(prefix + "[0]", value);
                for (int i = 0; i < param.length; i++) {
                    result.put(prefix + '[' + (i + 1) + ']', param[i]);
                }
            }
        }
    }

    /**
     * Rewrites a name into canonical path form by dropping a trailing [] and rejoining parsed
     * segments, with dots before properties and brackets around indexes. If TypeResolver.parse
     * yields a, 0, b for a[0].b[], the result is a[0].b. Returns null for a null or unparsable
     * name, and make then skips that entry.
     */
    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        //去掉后缀 []
        if (name.endsWith("[]")) {
            name = StrUtil.subPre(name, -2);
        }

        List<Object> paths = TypeResolver.parse(name);
        if (paths == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (Object path : paths) {
            if (path instanceof String property) {
                if (!builder.isEmpty()) {
                    builder.append('.');
                }
                builder.append(property);
            } else if (path instanceof Integer index) {
                builder.append('[').append(index).append(']');
            } else {
                // Any segment other than a String or Integer aborts with a runtime exception.
                throw new RuntimeException("不支持的路径类型：" + ClassUtil.getClass(path) + " " + path);
            }
        }
        return builder.toString();
    }

    /**
     * Builds the tree from parameters, multipart parts and an optional body. When given, mix
     * receives every flattened path with its value, and fix receives each file part after it has
     * been renamed to its final path.
     */
    public static Complex make(Map<String, String[]> params, Collection<Part> parts,
                               Object body, Map<String, String[]> mix,
                               Collection<Part> fix) {
        //按规范化名称收集上传文件
        LinkedHashMap<String, List<PartWrapper>> map = new LinkedHashMap<>();
        for (Part part : parts) {
            // Only parts whose content disposition carries a filename count as files; other parts
            // are ignored here.
            String headerValue = part.getHeader(HttpHeaders.CONTENT_DISPOSITION);
            ContentDisposition disposition = ContentDisposition.parse(headerValue);
            String fileName = disposition.getFilename();
            if (fileName != null) {
                String norm = normalize(part.getName());
                if (norm != null) {
                    map.computeIfAbsent(norm, k -> new ArrayList<>()).add(new PartWrapper(part, fileName));
                }
            }
        }

        ArrayList<PartWrapper> files = new ArrayList<>();
        //同名文件只有一个时用 key, 多个时用 key[i]
        map.forEach((name, values) -> {
            // One part named f keeps the name f, while three parts named f become f[0], f[1] and
            // f[2].
            if (values.size() == 1) {
                PartWrapper single = values.getFirst();
                single.setName(name);
                files.add(single);
            } else {
                int size = values.size();
                for (int i = 0; i < size; i++) {
                    PartWrapper indexed = values.get(i);
                    indexed.setName(name + '[' + i + ']');
                    files.add(indexed);
                }
            }
        });

        //请求参数放入map
        LinkedHashMap<String, String[]> append = new LinkedHashMap<>();
        params.forEach((name, values) -> {
            String normalized = normalize(name);
            if (normalized == null) {
                return;
            }
            // Names that normalize equally, such as a and a[], share one array, with later values
            // appended.
            String[] old = append.get(normalized);
            if (old != null) {
                values = ArrayUtil.addAll(old, values);
            }
            append.put(normalized, values);
        });

        //合并body
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // The body is flattened first so it can absorb parameters at matching paths; only
        // parameters still left in append are added afterwards.
        if (body != null) {
            Complex.flatten("", body, append, result);
        }
        append.forEach((key, value) -> {
            // Leftover parameters with no values map to null, one value maps to the plain path,
            // and several map to key[0], key[1] and so on.
            if (ArrayUtil.isEmpty(value)) {
                result.put(key, null);
            } else if (value.length == 1) {
                result.put(key, value[0]);
            } else {
                for (int i = 0; i < value.length; i++) {
                    result.put(key + '[' + i + ']', value[i]);
                }
            }
        });

        //生成 Complex
        Complex complex = new Complex();
        result.forEach((name, value) -> {
            List<Object> paths = TypeResolver.parse(name);
            // Empty-container markers become child nodes holding the marker, so deeper paths can
            // still attach beside it.
            if (EMPTY_MAP.equals(value) || EMPTY_LIST.equals(value)) {
                Complex wrapper = new Complex();
                wrapper.setValue(value);
                complex.set(paths, wrapper);
            } else {
                complex.set(paths, value);
            }

            if (mix != null) {
                // A null value is recorded in mix as null, not as an empty array.
                mix.put(name, value == null ? null : new String[]{value});
            }
        });

        // Files are placed after all values, so a file replaces a plain value at the same path, or
        // becomes the own value of an existing node there.
        files.forEach(file -> {
            List<Object> paths = TypeResolver.parse(file.getName());
            complex.set(paths, new File(file.getFileName()));
            if (fix != null) {
                fix.add(file);
            }
        });
        return complex;
    }

    /**
     * Descends through or creates child nodes along paths, using each segment's toString as the
     * key, so index 0 becomes key "0". An empty path sets this node's own value, and a null path
     * changes nothing.
     */
    private void set(List<Object> paths, Object value) {
        if (paths == null) {
            return;
        }

        Complex target = this;
        if (paths.isEmpty()) {
            target.setValue(value);
        } else {
            int last = paths.size() - 1;
            for (int i = 0; i <= last; i++) {
                String key = paths.get(i).toString();
                Object data = target.get(key);
                if (i == last) {
                    // An existing node at the final key keeps its children and takes the value
                    // under "=" instead of being replaced.
                    if (data instanceof Complex complex) {
                        complex.setValue(value);
                    } else {
                        target.put(key, value);
                    }
                } else if (data instanceof Complex complex) {
                    target = complex;
                } else {
                    //将已有值包装为下级节点
                    Complex complex = new Complex();
                    // After a=x, setting a.b=y turns a into a node {"=": x, "b": y}; a missing or
                    // null entry yields a node without an own value.
                    complex.setValue(data);
                    target.put(key, complex);
                    target = complex;
                }
            }
        }
    }

    /**
     * Writes one line per entry as prefix and key followed by "> file name" or ": value". A nested
     * node prints an empty value and then its entries two spaces deeper. SneakyThrows lets the
     * IOException of Appendable pass undeclared.
     */
    @SneakyThrows
    private void print(Complex complex, Appendable appendable, String prefix) {
        for (Map.Entry<String, Object> entry : complex.entrySet()) {
            //先输出本级信息
            Complex next = null;
            Object value = entry.getValue();
            if (value instanceof Complex nested) {
                value = "";
                next = nested;
            }

            //输出key
            appendable.append(prefix).append(entry.getKey());

            // value
            if (value instanceof File file) {
                appendable.append("> ").append(file.name);
            } else {
                appendable.append(": ");
                // Continuation lines are indented by the prefix plus the width of the key and ":
                // ", so they line up under the first line of the value.
                if (value instanceof CharSequence text) {
                    appendable.append(splitter.splitAsStream(text)
                            .collect(Collectors.joining("\n" + prefix + " ".repeat((entry.getKey() + ": ").length()))));
                } else {
                    appendable.append(String.valueOf(value));
                }
            }
            appendable.append("\n");

            if (next != null) {
                //递归输出下级
                print(next, appendable, prefix + "  ");
            }
        }
    }

    /**
     * Null is ignored, so set cannot store a null own value through this path.
     */
    private void setValue(Object value) {
        if (value != null) {
            put(SELF, value);
        }
    }

    @Override
    public void formatTo(Formatter formatter, int flags, int width, int precision) {
        // A width such as %2s indents the top level by two tabs; an unspecified width arrives as
        // -1 and is clamped to no indent.
        print(this, formatter.out(), "\t".repeat(Math.max(width, 0)));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        print(this, builder, "");
        return builder.toString();
    }
}
