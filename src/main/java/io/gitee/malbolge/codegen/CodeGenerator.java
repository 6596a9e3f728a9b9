/*
 * Generates MyBatis-Flex entity, mapper, service and controller source files from the JDBC
 * metadata of named tables. The Builder holds every setting; generate() fills in defaults, asks on
 * the console for table names if none were given, and records the mapped columns of each class in
 * the entity superclass chain. It then opens one connection and, for each table in turn, reads its
 * metadata into Table and Column, picks the best-fitting superclass and builds ClassDefine units,
 * which write() prints to disk. The entity is written first, and whether its file already existed
 * decides if the other three classes are produced when their flags are left null.
 */
package io.gitee.malbolge.codegen;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Console;
import cn.hutool.core.lang.func.VoidFunc1;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithExtends;
import com.github.javaparser.printer.DefaultPrettyPrinter;
import com.github.javaparser.printer.configuration.DefaultConfigurationOption;
import com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;
import com.github.javaparser.printer.configuration.imports.IntelliJImportOrderingStrategy;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.core.keygen.KeyGenerators;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.table.ColumnInfo;
import com.mybatisflex.core.table.TableInfo;
import com.mybatisflex.core.table.TableInfoFactory;
import com.mybatisflex.core.util.StringUtil;

import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.entity.BasicEntity;
import io.gitee.malbolge.basic.entity.SysRegionEntity;
import io.gitee.malbolge.basic.mapper.BasicMapper;
import io.gitee.malbolge.basic.service.BasicService;
import io.gitee.malbolge.model.PageVo;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Singular;
import lombok.SneakyThrows;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.ObjectTypeHandler;

/**
 * An empty builderMethodName means Lombok adds no static builder() method, so init() is the entry
 * point. Because Builder already declares generate(), Lombok does not generate a build method of
 * that name, and a CodeGenerator instance is never created; all work runs on the builder's copies
 * of the fields below.
 */
@lombok.Builder(builderClassName = "Builder", builderMethodName = "", buildMethodName = "generate")
public class CodeGenerator {
    /**
     * jdbc url：jdbc:mysql://127.0.0.1:9030/test
     */
    private String url;
    /**
     * jdbc username：root
     */
    private String username;
    /**
     * jdbc password：root
     */
    private String password;
    /**
     * jdbc driver：com.mysql.cj.jdbc.Driver
     */
    private String driver;
    /**
     * 基础包名，如：com.example
     */
    private String basePackage;
    /**
     * 基础路径，默认为 new File("src/main/java").getAbsolutePath()
     */
    private String outputPath;
    /**
     * 模式，如：public
     */
    private String schema;
    /**
     * 目录
     */
    private String catalog;
    /**
     * 表名
     */
    @Singular
    private List<String> tables;
    /**
     * 实体类的父类，默认为 SysRegionEntity
     */
    private Class<? extends BasicEntity> superClass;
    /**
     * 忽略字段，默认为(?i)^xt_\w+
     */
    @Singular
    private Set<String> ignoreColumns;
    /**
     * 指定数据源，如：orderDataSource
     */
    private String dsName;
    /**
     * 指定数据源类，如：com.alibaba.cloud.n.datasource.annotation.OrderDataSource
     * 只有指定了 dsName dsClass才有效
     */
    private Class<?> dsClass;
    /**
     * 覆盖已存在的文件，默认false
     */
    private boolean overwrite;
    /**
     * 是否生成Controller，默认自动判断
     */
    private Boolean controller;
    /**
     * 是否生成Service，默认自动判断
     */
    private Boolean service;
    /**
     * 是否生成Mapper，默认自动判断
     */
    private Boolean mapper;

    /**
     * Starts a builder with the three settings generate() asserts are non-null; the remaining
     * options are chained afterwards, and the chain ends with generate().
     */
    public static Builder init(String url, String username, String password) {
        return new Builder().url(url).username(username).password(password);
    }

    public static class Builder {
        /**
         * Fills defaults into the builder's own fields before any database work, so later steps
         * can rely on basePackage, outputPath, superClass, ignoreColumns and tables being set.
         */
        public void generate() {
            Assert.notNull(url, "url不能为空");
            Assert.notNull(username, "username不能为空");
            Assert.notNull(password, "password不能为空");
            if (basePackage == null) {
                // Index 0 is getStackTrace itself, 1 is this method and 2 is whoever called
                // generate(); for a caller com.example.Gen, the text before the last dot gives the
                // package com.example.
                String name = Thread.currentThread().getStackTrace()[2].getClassName();
                this.basePackage = StrUtil.subBefore(name, ".", true);
            }
            if (this.outputPath == null) {
                // Resolved against the current working directory, so the result depends on where
                // the process is started.
                this.outputPath = new File("src/main/java").getAbsolutePath();
            }
            if (this.superClass == null) {
                this.superClass = SysRegionEntity.class;
            }
            if (CollUtil.isEmpty(this.ignoreColumns)) {
                // Added only when no pattern was given, so any user pattern replaces this default.
                // Matching is case-insensitive on the column name, so both xt_flag and XT_FLAG are
                // excluded.
                this.ignoreColumn("(?i)^xt_\\w+");
            }
            if (CollUtil.isEmpty(this.tables)) {
                System.out.println("请输入表名，多个使用逗号或空格等分割：");
                // Reads standard input only when no table was configured, which blocks a
                // non-interactive run until a line arrives.
                Scanner scanner = Console.scanner();
                String line;
                do {
                    // Blank lines are skipped, so the loop ends only on the first line with
                    // visible text.
                    line = scanner.nextLine();
                } while (StrUtil.isBlank(line));
                // Splits on any run of ASCII commas, full-width commas or whitespace; for example
                // "user, order  item" gives user, order, item. A leading separator yields an empty
                // first element, which the blank check below drops.
                String[] names = line.split("[,，\\s]+");
                for (String name : names) {
                    if (StrUtil.isNotBlank(name)) {
                        this.table(name);
                    }
                }
            }

            // Insertion order runs from the configured superclass up toward Object, and
            // generate(Table, Map) relies on that order when it picks a parent class.
            LinkedHashMap<Class<?>, Map<String, ColumnInfo>> superClassMap = new LinkedHashMap<>();
            // Each class on the chain gets a map of non-ignored property name to column info. The
            // walk stops after the first class whose map is empty; that class is still recorded,
            // or else the walk ends past Object.
            for (Class<?> type = this.superClass; type != null; type = type.getSuperclass()) {
                TableInfo table = TableInfoFactory.ofEntityClass(type);
                LinkedHashMap<String, ColumnInfo> fields = table.getColumnInfoList().stream()
                        .filter(column -> !column.isIgnore())
                        .collect(Collectors.toMap(ColumnInfo::getProperty, Function.identity(), (p1, p2) -> {
                            // The merge function of toMap runs only on a duplicate key, so two
                            // mapped columns with the same property name abort generation.
                            throw new RuntimeException("字段重复：" + p1.getProperty() + " 与 " + p2.getProperty());
                        }, LinkedHashMap::new));
                superClassMap.put(type, fields);
                if (fields.isEmpty()) {
                    break;
                }
            }
            // The intersection cast makes the lambda Serializable too. Tables are handled in the
            // order given on one shared connection, and an exception for one table stops the rest.
            this.jdbc((VoidFunc1<Connection> & Serializable) connection -> {
                for (String name : this.tables) {
                    Table table = this.getTable(connection, name);
                    this.generate(table, superClassMap);
                }
            });
        }

        /**
         * SneakyThrows lets checked exceptions from class loading and JDBC propagate without being
         * declared.
         */
        @SneakyThrows
        private void jdbc(VoidFunc1<Connection> exec) {
            // oracle普通连接：oracle.jdbc.driver.OracleDriver
            // mysql普通连接：com.mysql.cj.jdbc.Driver
            if (StrUtil.isNotBlank(this.driver)) {
                // Loads the driver class by name only when one is given; otherwise DriverManager
                // must find a driver for the URL by itself.
                Class.forName(this.driver);
            }
            Properties info = new Properties();
            info.put("user", this.username);
            info.put("password", this.password);
            // oracle：使用connection.getMetaData()获取表信息时需要设置以下连接
            info.put("remarksReporting", "true");
            // mysql/doris：通过information_schema获取元数据
            info.put("useInformationSchema", "true");
            // The connection is closed once exec returns or throws.
            try (
                    Connection connection = DriverManager.getConnection(this.url, info)
            ) {
                exec.call(connection);
            }
        }

        /**
         * Maps every declared variable name to its declaration. A declaration such as "int a, b;"
         * maps both a and b to the same node, which is why write() later de-duplicates the values.
         * A name declared twice fails the isNull assertion.
         */
        private Map<String, FieldDeclaration> fields2map(TypeDeclaration<?> type) {
            LinkedHashMap<String, FieldDeclaration> map = new LinkedHashMap<>();
            for (FieldDeclaration field : type.getFields()) {
                for (VariableDeclarator variable : field.getVariables()) {
                    String property = variable.getNameAsString();
                    FieldDeclaration result = map.put(property, field);
                    Assert.isNull(result, "非法字段声明：{}.{}", type.getNameAsString(), property);
                }
            }
            return map;
        }

        @SneakyThrows
        private Table getTable(Connection connection, String name) {
            ArrayList<Table> tables = new ArrayList<>();
            // Catalog and schema taken from the connection are stored on the builder, so later
            // tables reuse them. Drivers that cannot report them leave the fields blank, and blank
            // values are then passed to the metadata queries as they are.
            if (StrUtil.isBlank(this.catalog)) {
                try {
                    this.catalog = connection.getCatalog();
                } catch (Throwable ignore) {
                }
            }
            if (StrUtil.isBlank(this.schema)) {
                try {
                    this.schema = connection.getSchema();
                } catch (Throwable ignore) {
                }
            }
            DatabaseMetaData metadata = connection.getMetaData();
            // 表
            try (
                    ResultSet tableResult = metadata.getTables(
                            this.catalog,
                            this.schema,
                            name,
                            new String[]{"TABLE", "VIEW"}
                    )
            ) {
                // The name is passed as a pattern, so "_" and "%" act as wildcards; "user_a" could
                // also return "userXa", and the case-insensitive equality below removes such rows.
                while (tableResult.next()) {
                    String tableName = tableResult.getString("TABLE_NAME");
                    // 表名按模式匹配，需再精确比较
                    if (StrUtil.equalsIgnoreCase(tableName, name)) {
                        // Schema and catalog are taken from the result row rather than from the
                        // settings, so the key and column lookups below target exactly the table
                        // found.
                        Table tableInfo = Table.builder()
                                .name(tableName)
                                .schema(tableResult.getString("TABLE_SCHEM"))
                                .catalog(tableResult.getString("TABLE_CAT"))
                                .type(tableResult.getString("TABLE_TYPE"))
                                .comment(tableResult.getString("REMARKS"))
                                .build();
                        // 主键
                        HashSet<String> primaryKeys = new HashSet<>();
                        // Primary key column names are gathered first, so each column can be
                        // flagged by a set lookup while the columns are read.
                        try (
                                ResultSet primaryKeyResult = metadata.getPrimaryKeys(
                                        tableInfo.getCatalog(),
                                        tableInfo.getSchema(),
                                        tableInfo.getName()
                                )
                        ) {
                            while (primaryKeyResult.next()) {
                                String primaryKey = primaryKeyResult.getString("COLUMN_NAME");
                                primaryKeys.add(primaryKey);
                            }
                        }
                        // 列
                        try (
                                ResultSet columnResult = metadata.getColumns(
                                        tableInfo.getCatalog(),
                                        tableInfo.getSchema(),
                                        tableInfo.getName(),
                                        null
                                )
                        ) {
                            ArrayList<Column> columns = new ArrayList<>();
                            while (columnResult.next()) {
                                // NULLABLE is a numeric code read as boolean, so any non-zero code
                                // counts as nullable.
                                Column columnInfo = Column.builder()
                                        .name(columnResult.getString("COLUMN_NAME"))
                                        .type(columnResult.getInt("DATA_TYPE"))
                                        .typeName(columnResult.getString("TYPE_NAME"))
                                        .size(columnResult.getInt("COLUMN_SIZE"))
                                        .nullable(columnResult.getBoolean("NULLABLE"))
                                        .comment(columnResult.getString("REMARKS"))
                                        .build();
                                columnInfo.setPrimaryKey(primaryKeys.contains(columnInfo.getName()));
                                // DECIMAL_DIGITS and IS_AUTOINCREMENT are read in their own try
                                // blocks, so a driver that fails on either one leaves the default
                                // and the column is still added.
                                try {
                                    columnInfo.setDigit(columnResult.getInt("DECIMAL_DIGITS"));
                                } catch (Throwable ignore) {
                                }
                                try {
                                    columnInfo.setAutoIncrement(columnResult.getBoolean("IS_AUTOINCREMENT"));
                                } catch (Throwable ignore) {
                                }
                                columns.add(columnInfo);
                            }
                            // The column list is stored as an unmodifiable copy.
                            tableInfo.setColumns(List.copyOf(columns));
                        }
                        tables.add(tableInfo);
                    }
                }
            }
            // 检测
            if (tables.isEmpty()) {
                throw new RuntimeException("表不存在：" + name);
            }
            if (tables.size() > 1) {
                throw new RuntimeException("表重复：" + tables.stream().map(Table::getName).collect(Collectors.joining("、")));
            }
            return tables.getFirst();
        }

        /**
         * Builds the entity from the table's columns, merges it into any existing file, then
         * writes the mapper, service and controller depending on their flags and on whether the
         * entity file already existed.
         */
        private void generate(Table table, Map<Class<?>, Map<String, ColumnInfo>> superClassMap) {
            // Keys are property names derived from column names, e.g. user_name becomes userName.
            // Null entries are dropped, and two columns that map to the same property abort
            // generation.
            LinkedHashMap<String, Column> columnMap = table.getColumns().stream()
                    .filter(ObjectUtil::isNotNull)
                    .collect(Collectors.toMap(column -> StringUtil.firstCharToLowerCase(StringUtil.underlineToCamel(column.getName())), Function.identity(), (c1, c2) -> {
                        throw new RuntimeException("重复的列名：" + c1.getName() + " 与 " + c2.getName());
                    }, LinkedHashMap::new));
            // 查找适合的父类
            Class<?> superClass = Object.class;
            // Starts below any real count so the first chain entry is always accepted.
            int last = -1;
            // Walks from the most specific class upward and keeps moving up while the number of
            // matching properties does not drop. For counts 3, 3, 0 it picks the second class,
            // because a tie moves to the ancestor and the drop to 0 stops the loop.
            for (Map.Entry<Class<?>, Map<String, ColumnInfo>> entry : superClassMap.entrySet()) {
                int count = CollUtil.count(columnMap.keySet(), key -> entry.getValue().containsKey(key));
                // 上级相同字段较少，不适合
                if (count < last) {
                    break;
                }
                last = count;
                // The loop always runs at least once, since the map holds at least the configured
                // superclass, so superFields below is never null.
                superClass = entry.getKey();
            }
            // For table sys_user and base package com.example this gives
            // com.example.entity.SysUser, com.example.service.SysUserService,
            // com.example.mapper.SysUserMapper, com.example.controller.SysUserController and the
            // instance name sysUser.
            String name = StringUtil.underlineToCamel(table.getName());
            String entityClass = StringUtil.firstCharToUpperCase(name);
            String entityInstance = StringUtil.firstCharToLowerCase(name);
            Map<String, ColumnInfo> superFields = superClassMap.get(superClass);
            String entity = this.basePackage + ".entity." + entityClass;
            String service = this.basePackage + ".service." + entityClass + "Service";
            String mapper = this.basePackage + ".mapper." + entityClass + "Mapper";
            String controller = this.basePackage + ".controller." + entityClass + "Controller";
            // 实体
            boolean exists = false;
            ClassDefine.Annotation.AnnotationBuilder tableAnnotation = ClassDefine.Annotation.builder()
                    .type("com.mybatisflex.annotation.Table")
                    .attr("value", table.getName());
            // The dataSource attribute is added only when both dsClass and dsName are set; either
            // one alone is ignored.
            if (this.dsClass != null && this.dsName != null) {
                tableAnnotation.attr("dataSource", this.dsClass, this.dsName);
            }
            ClassDefine.ClassDefineBuilder define = ClassDefine.builder()
                    .className(entity)
                    .comment(table.getComment())
                    .serial(true)
                    .annotation(ClassDefine.Annotation.builder().type("lombok.Data").build())
                    .annotation(ClassDefine.Annotation.builder().type("lombok.Builder").build())
                    .annotation(ClassDefine.Annotation.builder().type("lombok.NoArgsConstructor").build())
                    .annotation(ClassDefine.Annotation.builder().type("lombok.AllArgsConstructor").build())
                    .annotation(ClassDefine.Annotation.builder().type("lombok.EqualsAndHashCode").attr("callSuper", true).build())
                    .annotation(tableAnnotation.build());
            if (superClass != Object.class) {
                define.superClass(superClass);
            }
            // Serializable is added only when the chosen parent does not already implement it,
            // which includes the Object case.
            if (!Serializable.class.isAssignableFrom(superClass)) {
                define.impl(Serializable.class);
            }
            // Counted over all columns, including those the superclass already maps, so a
            // composite key never gets the uuid generator below.
            boolean single = table.getColumns().stream().filter(Column::isPrimaryKey).count() == 1;
            for (Map.Entry<String, Column> entry : columnMap.entrySet()) {
                String property = entry.getKey();
                Column column = entry.getValue();
                // A column becomes a new field only if the superclass does not already declare its
                // property and its name fully matches none of the ignore patterns.
                if (
                        !superFields.containsKey(property)
                                && (
                                CollUtil.isEmpty(this.ignoreColumns)
                                        || this.ignoreColumns.stream().noneMatch(pattern -> ReUtil.isMatch(pattern, column.getName()))
                        )
                ) {
                    // The Java type comes back as a fully qualified name string, which is used as
                    // the field type.
                    String type = JdbcTypeMapping.getJavaType(column, table);
                    ClassDefine.Field.FieldBuilder field = ClassDefine.Field.builder()
                            .name(property)
                            .type(type)
                            .comment(column.getComment());
                    // An auto-increment key gets KeyType.Auto. A single uuid-like key gets the
                    // uuid generator. Any other key gets a bare @Id.
                    if (column.isPrimaryKey()) {
                        // 主键
                        ClassDefine.Annotation.AnnotationBuilder idAnnotation = ClassDefine.Annotation.builder();
                        idAnnotation.type("com.mybatisflex.annotation.Id");
                        if (column.isAutoIncrement()) {
                            idAnnotation.attr("keyType", KeyType.class, KeyType.Auto);
                        } else if (single && JdbcTypeMapping.isUuid(column)) {
                            idAnnotation.attr("keyType", KeyType.class, KeyType.Generator);
                            idAnnotation.attr("value", KeyGenerators.class, "uuid");
                        }
                        field.annotation(idAnnotation.build());
                    } else {
                        // 普通列
                        ClassDefine.Annotation.AnnotationBuilder columnAnnotation = ClassDefine.Annotation.builder()
                                .type("com.mybatisflex.annotation.Column");
                        // Large columns are marked isLarge.
                        if (JdbcTypeMapping.isLarge(column)) {
                            columnAnnotation.attr("isLarge", true);
                        }
                        // The vector type is matched by name, so the generator needs no
                        // compile-time dependency on that library; it is also marked isLarge and
                        // mapped through ObjectTypeHandler.
                        if (StrUtil.equalsAny(
                                type,
                                // 不依赖
                                "com.pgvector.PGvector"
                        )) {
                            columnAnnotation.attr("isLarge", true);
                            columnAnnotation.attr("typeHandler", ObjectTypeHandler.class);
                        }
                        field.annotation(columnAnnotation.build());
                    }
                    define.field(field.build());
                }
            }
            // 复写父类
            for (Map.Entry<String, ColumnInfo> entry : superFields.entrySet()) {
                String property = entry.getKey();
                ColumnInfo info = entry.getValue();
                if (columnMap.containsKey(property)) {
                    Column column = columnMap.get(property);
                    String javaType = JdbcTypeMapping.getJavaType(column, table);
                    // The mapped type must be loadable on the generator's classpath, or this step
                    // fails.
                    Class<?> fieldType = ClassUtil.loadClass(javaType);
                    Class<?> propertyType = info.getPropertyType();
                    if (!propertyType.isAssignableFrom(fieldType)) {
                        define.field(ClassDefine.Field.builder()
                                .name(property)
                                .type(info.getPropertyType())
                                .annotation(ClassDefine.Annotation.builder()
                                        .type("com.mybatisflex.annotation.Column")
                                        .attr("isLarge", true)
                                        .attr("jdbcType", JdbcType.class, Assert.notNull(JdbcType.forCode(column.getType()), "无对应的jdbcType：{}", column.getType()))
                                        .build())
                                .build());
                    }
                } else {
                    define.field(ClassDefine.Field.builder()
                            .name(property)
                            .type(info.getPropertyType())
                            .annotation(ClassDefine.Annotation.builder()
                                    .type("com.mybatisflex.annotation.Column")
                                    .attr("ignore", true)
                                    .build())
                            .build());
                }
            }
            // The entity is always merged into an existing file, and the result reports whether
            // that file existed beforehand.
            exists = this.write(define.build(), true);

            // Mapper
            if (this.mapper == null && !exists || Boolean.TRUE.equals(this.mapper)) {
                // The mapper is an interface that extends BasicMapper, with the entity as its type
                // argument.
                ClassDefine.ClassDefineBuilder mapperDefine = ClassDefine.builder()
                        .className(mapper)
                        .superClass(BasicMapper.class, entity)
                        .isInterface(true);
                this.write(mapperDefine.build(), false);
            }

            // Service
            if (this.service == null && !exists || Boolean.TRUE.equals(this.service)) {
                // The service extends BasicService with the mapper and entity as type arguments
                // and carries Spring's @Service.
                ClassDefine.ClassDefineBuilder serviceDefine = ClassDefine.builder()
                        .className(service)
                        .superClass(BasicService.class, mapper, entity)
                        .annotation(ClassDefine.Annotation.builder().type("org.springframework.stereotype.Service").build());
                this.write(serviceDefine.build(), false);
            }

            // Controller
            if (this.controller == null && !exists || Boolean.TRUE.equals(this.controller)) {
                // The request path is the instance name, e.g. /sysUser, and the service is
                // injected through a field named after it, e.g. sysUserService.
                ClassDefine.ClassDefineBuilder controllerDefine = ClassDefine.builder()
                        .className(controller)
                        .superClass(BasicController.class)
                        .annotation(ClassDefine.Annotation.builder().type("org.springframework.web.bind.annotation.RestController").build())
                        .annotation(ClassDefine.Annotation.builder().type("org.springframework.web.bind.annotation.RequestMapping").attr("value", "/" + entityInstance).build())
                        .field(ClassDefine.Field.builder()
                                .type(service)
                                .name(entityInstance + "Service")
                                .annotation(ClassDefine.Annotation.builder().type("jakarta.annotation.Resource").build())
                                .build());
                // Builds getter calls for primary key properties, e.g. property id gives
                // "entity.getId()".
                List<String> getIds = columnMap.entrySet().stream()
                        .filter(entry -> entry.getValue().isPrimaryKey())
                        .map(entry -> "entity.get" + StringUtil.firstCharToUpperCase(entry.getKey()) + "()")
                        .toList();
                // With exactly one key, insert saves and returns that key value; with none or
                // several, it returns the result of save.
                controllerDefine.method(ClassDefine.Method.builder()
                        .name("insert")
                        .resultType(Object.class)
                        .annotation(ClassDefine.Annotation.builder().type("org.springframework.web.bind.annotation.RequestMapping").attr("value", "/insert").build())
                        .arg(ClassDefine.Field.builder().name("entity").type(entity).build())
                        .body(
                                getIds.size() == 1
                                        ? "%sService.save(entity);\nreturn %s;\n".formatted(entityInstance, getIds.getFirst())
                                        : "return %sService.save(entity);\n".formatted(entityInstance)
                        )
                        .build());
                controllerDefine.method(ClassDefine.Method.builder()
                        .name("update")
                        .resultType(Object.class)
                        .annotation(ClassDefine.Annotation.builder().type("org.springframework.web.bind.annotation.RequestMapping").attr("value", "/update").build())
                        .arg(ClassDefine.Field.builder().name("entity").type(entity).build())
                        .body("return %sService.updateById(entity);\n".formatted(entityInstance))
                        .build());
                controllerDefine.method(ClassDefine.Method.builder()
                        .name("delete")
                        .resultType(Object.class)
                        .annotation(ClassDefine.Annotation.builder().type("org.springframework.web.bind.annotation.RequestMapping").attr("value", "/delete").build())
                        .arg(ClassDefine.Field.builder().name("entity").type(entity).build())
                        .body("return %sService.removeById(entity);\n".formatted(entityInstance))
                        .build());
                // QueryChain appears only inside the method body text, so it is imported
                // explicitly.
                controllerDefine.imports(QueryChain.class)
                        .method(ClassDefine.Method.builder()
                                .name("query")
                                .resultType(Object.class)
                                .annotation(ClassDefine.Annotation.builder().type("org.springframework.web.bind.annotation.RequestMapping").attr("value", "/query").build())
                                .arg(ClassDefine.Field.builder().name("page").type(PageVo.class).build())
                                .arg(ClassDefine.Field.builder().name("entity").type(entity).build())
                                .body("return %sService.page(page.toPage(), QueryChain.create(entity));\n".formatted(entityInstance))
                                .build());
                this.write(controllerDefine.build(), false);
            }
        }

        /**
         * @param unit        类声明单元
         * @param mergeOrSkip true：合并，false：跳过
         * @return 是否存在
         */
        @SneakyThrows
        private boolean write(CompilationUnit unit, boolean mergeOrSkip) {
            // The generated type is taken to be the unit's first type. com.example.entity.SysUser
            // maps to outputPath/com/example/entity/SysUser.java.
            TypeDeclaration<?> type = unit.getType(0);
            String name = type.getFullyQualifiedName().orElseThrow(() -> new RuntimeException("无法获取类全称"));
            File file = FileUtil.file(this.outputPath, name.replace('.', '/') + ".java");
            boolean exists = file.exists();
            boolean init = true;
            // A missing file, or overwrite set, writes the generated unit as a new file. An
            // existing file with skip mode is left untouched. Otherwise the existing file is
            // parsed and merged.
            if (!exists || this.overwrite) {
                // 不需要处理
            } else if (!mergeOrSkip) {
                // 不需要处理
                return exists;
            } else {
                // 处理
                init = false;
                // Merging edits the parsed file and prints it back, so its methods, imports and
                // other members survive.
                CompilationUnit cu = StaticJavaParser.parse(file);

                // 查找对应类型
                List<TypeDeclaration<?>> list = cu.getTypes().stream()
                        .filter(item -> ObjUtil.equals(item.getFullyQualifiedName().orElse(null), name))
                        .toList();
                // The existing file must hold exactly one type with the same fully qualified name.
                if (list.isEmpty()) {
                    throw new RuntimeException(file.getAbsolutePath() + "中未找到类：" + name);
                }
                if (list.size() > 1) {
                    throw new RuntimeException(file.getAbsolutePath() + "中找到多个类：" + name);
                }

                // 合并
                TypeDeclaration<?> item = list.getFirst();
                // 字段
                // 旧字段
                Map<String, FieldDeclaration> oldFields = fields2map(item);
                // 新字段
                Map<String, FieldDeclaration> newFields = fields2map(type);
                // 删除新字段中不存在且未标记ignore=true的旧字段
                oldFields.entrySet().removeIf(entry -> {
                    // An old field survives without a new counterpart only if its Column
                    // annotation uses named pairs with an ignore pair set to the literal true;
                    // unannotated fields and marker or single-value forms are dropped.
                    String property = entry.getKey();
                    if (newFields.containsKey(property)) {
                        return false;
                    }
                    // Matched by simple name, so any annotation called Column counts.
                    AnnotationExpr annotation = entry.getValue().getAnnotationByName("Column").orElse(null);
                    if (annotation == null || annotation.isMarkerAnnotationExpr() || annotation.isSingleMemberAnnotationExpr()) {
                        // 移除
                        return true;
                    }
                    // 指定ignore：不移除
                    // 未指定ignore：移除
                    return annotation.asNormalAnnotationExpr().getPairs().stream()
                            .filter(pair -> "ignore".equals(pair.getNameAsString()))
                            .noneMatch(pair -> pair.getValue().asBooleanLiteralExpr().getValue());
                });
                // 更替新
                newFields.forEach((property, field) -> {
                    // 更替
                    FieldDeclaration oldField = oldFields.get(property);
                    // A field absent from the old map is appended. An existing field keeps its
                    // hand-edited declaration, type and annotations, and only takes the new
                    // javadoc when one was generated.
                    if (oldField == null) {
                        // 添加
                        oldFields.put(property, field);
                    } else {
                        field.getJavadocComment()
                                .ifPresent(oldField::setJavadocComment);
                    }
                });
                // Every field is removed and the kept ones are re-added after all other members,
                // old order first and new fields last. distinct() keeps a multi-variable
                // declaration from being added twice.
                item.getMembers().removeIf(i -> i instanceof FieldDeclaration);
                item.getMembers().addAll(oldFields.values().stream().distinct().toList());

                // javadoc注释
                // 存在新注释 则 使用
                type.getJavadocComment().ifPresent(item::setJavadocComment);
                // 注解
                // 同名替换，其余保留
                NodeList<AnnotationExpr> newAnnotations = type.getAnnotations();
                if (CollUtil.isNotEmpty(newAnnotations)) {
                    NodeList<AnnotationExpr> oldAnnotations = item.getAnnotations();
                    if (CollUtil.isEmpty(oldAnnotations)) {
                        item.setAnnotations(newAnnotations);
                    } else {
                        // An old annotation is dropped when a generated one has the same name; all
                        // other old ones stay, and the generated ones follow them.
                        NodeList<AnnotationExpr> nodes = new NodeList<>(oldAnnotations);
                        nodes.removeIf(oldAnnotation -> newAnnotations.stream().anyMatch(newAnnotation -> oldAnnotation.getName().equals(newAnnotation.getName())));
                        nodes.addAll(newAnnotations);
                        item.setAnnotations(nodes);
                    }
                }

                // 继承
                if (type instanceof NodeWithExtends<?> typeExtends && item instanceof NodeWithExtends<?> itemExtends) {
                    // The extends list is replaced entirely by the generated one; implemented
                    // interfaces are left as they were.
                    itemExtends.getExtendedTypes().clear();
                    itemExtends.getExtendedTypes().addAll(typeExtends.getExtendedTypes());
                }

                // From here the merged file, not the generated unit, is optimised and printed.
                unit = cu;
            }
            // 优化导包并写入
            new ImportOptimizeVisitor().visit(unit, unit);
            // Imports are ordered in IntelliJ style before printing.
            DefaultPrinterConfiguration configuration = new DefaultPrinterConfiguration();
            configuration.addOption(new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.ORDER_IMPORTS, true));
            configuration.addOption(new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.SORT_IMPORTS_STRATEGY, new IntelliJImportOrderingStrategy()));
            DefaultPrettyPrinter printer = new DefaultPrettyPrinter(configuration);
            String content = printer.print(unit);
            FileUtil.writeString(content, file, StandardCharsets.UTF_8);
            // New or overwritten files are logged to standard output, while merged ones go to
            // standard error with a prefix.
            if (init) {
                System.out.println(file.getAbsolutePath());
            } else {
                System.err.println("已存在，合并：" + file.getAbsolutePath());
            }
            // The result reports whether the file existed before this call, not whether it was
            // written.
            return exists;
        }
    }
}
