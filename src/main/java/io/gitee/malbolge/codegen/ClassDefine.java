/*
 * Describes one Java class and turns that description into a JavaParser CompilationUnit. Lombok
 * builders gather class-level settings, and nested Field, Method and Annotation builders describe
 * the members. ClassDefineBuilder.build() walks all of them in a fixed order and writes AST nodes
 * into a single CompilationUnit held by the builder. Annotation descriptions are converted by
 * annotationExpr, which also imports each annotation type into that same unit. The static generic
 * helper renders a Class plus type arguments as the type text that fields, return types, super
 * types and interfaces take.
 */
package io.gitee.malbolge.codegen;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier.Keyword;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.TypeExpr;
import com.github.javaparser.ast.stmt.BlockStmt;

import java.io.Serial;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Singular;

@Builder
@SuppressWarnings({"unchecked", "SameParameterValue"})
class ClassDefine {
    // Fully qualified name of the generated class: build() takes the text before the last dot as
    // the package and the text after it as the simple class name.
    private String className;
    // Type text for the extends clause, possibly with generics built by generic(); null means no
    // extends clause is emitted.
    private String superClass;
    private String comment;
    private boolean isInterface;
    @Singular
    private List<Annotation> annotations;
    @Singular
    private List<Field> fields;
    // Implemented interface types, already rendered to strings by impl(); each becomes one
    // implements entry, in list order.
    private List<String> impls;
    // When true, build() adds a private static final long serialVersionUID = 1L annotated with
    // @Serial.
    private boolean serial;
    @Singular
    private List<Method> methods;
    // Canonical class names that build() imports after all members are added.
    private List<String> imports;

    // =============================== 内部类 ===============================
    @Builder
    static class Field {
        @Singular
        private List<Annotation> annotations;
        private String comment;
        /**
         * Type as source text; it can carry generic arguments, for example
         * "java.util.List<String>".
         */
        private String type;
        private String name;

        static final class FieldBuilder {
            /**
             * Renders the class and arguments through generic, so type(List.class, "String")
             * stores "java.util.List<String>".
             */
            public FieldBuilder type(Class<?> type, String... args) {
                return this.type(generic(type, args));
            }

            public FieldBuilder type(String type) {
                this.type = type;
                return this;
            }
        }
    }

    @Builder
    static class Method {
        private String name;
        @Singular
        private List<Field> args;
        @Singular
        private List<Annotation> annotations;
        private String resultType;
        @Singular
        private List<Annotation> resultAnnotations;
        /**
         * Statement text without surrounding braces; build() wraps it in braces before parsing.
         */
        private String body;
        private String comment;

        static class MethodBuilder {
            public MethodBuilder resultType(Class<?> type, String... args) {
                return this.resultType(generic(type, args));
            }

            public MethodBuilder resultType(String resultType) {
                this.resultType = resultType;
                return this;
            }
        }
    }

    @Builder
    static class Annotation {
        /**
         * Fully qualified annotation type; annotationExpr imports it and uses only the part after
         * the last dot as the name.
         */
        private String type;
        /**
         * Attribute name to value expression, kept in insertion order because attr() creates a
         * LinkedHashMap; its size and keys decide which annotation form is emitted.
         */
        private Map<String, Expression> attrs;

        static class AnnotationBuilder {
            public AnnotationBuilder attr(String key, String value) {
                return this.attr(key, new StringLiteralExpr(value));
            }

            public AnnotationBuilder attr(String key, boolean value) {
                return this.attr(key, new BooleanLiteralExpr(value));
            }

            public AnnotationBuilder attr(String key, Class<?> type) {
                ClassExpr expr = new ClassExpr();
                expr.setType(type.getCanonicalName());
                return this.attr(key, expr);
            }

            /**
             * Emits a constant reference instead of a literal by scanning the public static final
             * fields declared directly on type and reading each value. The first field whose value
             * equals value produces Type.FIELD, where Type is the canonical name. If no field
             * matches, a RuntimeException is thrown.
             */
            public AnnotationBuilder attr(String key, Class<?> type, Object value) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                        Object target = ReflectUtil.getStaticFieldValue(field);
                        if (ObjUtil.equals(target, value)) {
                            TypeExpr typeExpr = new TypeExpr();
                            typeExpr.setType(type.getCanonicalName());
                            return this.attr(key, new FieldAccessExpr(typeExpr, field.getName()));
                        }
                    }
                }
                throw new RuntimeException("未在 " + type.getCanonicalName() + " 中找到值为 " + value + " 的 public static final 的字段");
            }

            public AnnotationBuilder attr(String key, Expression value) {
                // Created lazily so the map exists only once an attribute is added; a repeated key
                // replaces the earlier value.
                if (this.attrs == null) {
                    this.attrs = new LinkedHashMap<>();
                }
                this.attrs.put(key, value);
                return this;
            }
        }
    }

    static class ClassDefineBuilder {
        /**
         * One unit per builder instance; both annotationExpr and build() write into it, so
         * annotation imports and the class end up in the same unit.
         */
        private final CompilationUnit unit = new CompilationUnit();

        public ClassDefineBuilder superClass(Class<?> type, String... args) {
            return this.superClass(generic(type, args));
        }

        public ClassDefineBuilder superClass(String superClass) {
            this.superClass = superClass;
            return this;
        }

        public ClassDefineBuilder impl(Class<?> type, String... args) {
            if (impls == null) {
                impls = new ArrayList<>();
            }
            impls.add(generic(type, args));
            return this;
        }

        public ClassDefineBuilder imports(Class<?>... types) {
            if (imports == null) {
                imports = new ArrayList<>();
            }
            for (Class<?> type : types) {
                imports.add(generic(type));
            }
            return this;
        }

        private AnnotationExpr annotationExpr(Annotation info) {
            AnnotationExpr expr = null;
            if (CollUtil.isEmpty(info.attrs)) {
                expr = new MarkerAnnotationExpr();
            } else if (info.attrs.size() == 1 && info.attrs.containsKey("value")) {
                SingleMemberAnnotationExpr annotation = new SingleMemberAnnotationExpr();
                Expression value = info.attrs.get("value");
                annotation.setMemberValue(value);
                expr = annotation;
            } else {
                NormalAnnotationExpr annotation = new NormalAnnotationExpr();
                for (Map.Entry<String, Expression> entry : info.attrs.entrySet()) {
                    String name = entry.getKey();
                    Expression value = entry.getValue();
                    annotation.addPair(name, value);
                }
                expr = annotation;
            }
            unit.addImport(info.type);
            expr.setName(StrUtil.subAfter(info.type, ".", true));
            return expr;
        }

        /**
         * Produces the CompilationUnit in place of a ClassDefine instance. The declaration is
         * built in order: class header, Javadoc, annotations, serialVersionUID, fields, methods,
         * then the explicit imports.
         */
        public CompilationUnit build() {
            // 包
            unit.setPackageDeclaration(StrUtil.subBefore(className, ".", true));
            // 类定义
            ClassOrInterfaceDeclaration type = unit.addClass(StrUtil.subAfter(className, ".", true));
            if (superClass != null) {
                type.addExtendedType(superClass);
            }
            type.setInterface(isInterface);
            // 继承接口
            if (CollUtil.isNotEmpty(impls)) {
                for (String impl : impls) {
                    type.addImplementedType(impl);
                }
            }
            // 描述
            if (StrUtil.isNotBlank(comment)) {
                type.setJavadocComment(comment);
            }
            // 注解
            if (CollUtil.isNotEmpty(annotations)) {
                for (Annotation annotation : annotations) {
                    AnnotationExpr annotationExpr = annotationExpr(annotation);
                    type.addAnnotation(annotationExpr);
                }
            }
            // serialVersionUID
            if (serial) {
                // The literal text "1L" is kept as written, so the generated source reads 1L.
                FieldDeclaration field = type.addFieldWithInitializer(long.class, "serialVersionUID", new LongLiteralExpr("1L"), Keyword.PRIVATE, Keyword.STATIC, Keyword.FINAL);
                field.addMarkerAnnotation(Serial.class);
            }
            // 字段
            if (CollUtil.isNotEmpty(fields)) {
                for (Field field : fields) {
                    // Every described field is emitted as private, whatever its annotations are.
                    FieldDeclaration fieldDeclaration = type.addPrivateField(field.type, field.name);
                    if (StrUtil.isNotBlank(field.comment)) {
                        fieldDeclaration.setJavadocComment(field.comment);
                    }
                    if (CollUtil.isNotEmpty(field.annotations)) {
                        for (Annotation annotation : field.annotations) {
                            AnnotationExpr annotationExpr = annotationExpr(annotation);
                            fieldDeclaration.addAnnotation(annotationExpr);
                        }
                    }
                }
            }
            // 方法
            if (CollUtil.isNotEmpty(methods)) {
                for (Method method : methods) {
                    // Every method is public, and the declaration starts with an empty block body,
                    // which matters for the body handling further down.
                    MethodDeclaration methodDeclaration = type.addMethod(method.name, Keyword.PUBLIC);
                    if (CollUtil.isNotEmpty(method.args)) {
                        for (Field arg : method.args) {
                            Parameter param = methodDeclaration.addAndGetParameter(arg.type, arg.name);
                            if (StrUtil.isNotBlank(arg.comment)) {
                                param.setLineComment(arg.comment);
                            }
                            if (CollUtil.isNotEmpty(arg.annotations)) {
                                for (Annotation annotation : arg.annotations) {
                                    AnnotationExpr annotationExpr = annotationExpr(annotation);
                                    param.addAnnotation(annotationExpr);
                                }
                            }
                        }
                    }
                    if (CollUtil.isNotEmpty(method.annotations)) {
                        for (Annotation annotation : method.annotations) {
                            AnnotationExpr annotationExpr = annotationExpr(annotation);
                            methodDeclaration.addAnnotation(annotationExpr);
                        }
                    }
                    if (StrUtil.isNotBlank(method.comment)) {
                        methodDeclaration.setJavadocComment(method.comment);
                    }
                    // The return type must be set before its annotations are added: setType
                    // replaces the type node, so annotations attached earlier would be lost.
                    methodDeclaration.setType(method.resultType);
                    if (CollUtil.isNotEmpty(method.resultAnnotations)) {
                        for (Annotation annotation : method.resultAnnotations) {
                            AnnotationExpr annotationExpr = annotationExpr(annotation);
                            methodDeclaration.getType().getAnnotations().add(annotationExpr);
                        }
                    }
                    if (StrUtil.isNotBlank(method.body)) {
                        // Malformed body text makes parseBlock throw, so one bad method body stops
                        // the whole build.
                        BlockStmt block = StaticJavaParser.parseBlock("{" + method.body + "}");
                        methodDeclaration.setBody(block);
                    } else if (isInterface) {
                        methodDeclaration.removeBody();
                    }
                }
            }
            // 导包
            if (CollUtil.isNotEmpty(imports)) {
                for (String value : imports) {
                    unit.addImport(value);
                }
            }
            return unit;
        }
    }

    // =============================== 内部方法 ===============================
    private static String generic(Class<?> type, String... args) {
        // Builds the canonical name, then appends the arguments in angle brackets joined by commas
        // with no spaces. generic(Map.class, "String", "Integer") gives
        // "java.util.Map<String,Integer>", and with no arguments only the canonical name is
        // returned.
        StringBuilder builder = new StringBuilder(type.getCanonicalName());
        if (ArrayUtil.isNotEmpty(args)) {
            builder.append("<");
            for (int i = 0; i < args.length; i++) {
                builder.append(args[i]);
                if (i < args.length - 1) {
                    builder.append(",");
                }
            }
            builder.append(">");
        }
        return builder.toString();
    }
}
