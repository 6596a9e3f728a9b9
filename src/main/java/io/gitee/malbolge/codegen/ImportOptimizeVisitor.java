/*
 * Shortens qualified type references in a parsed syntax tree, adding each full name as an import
 * on the passed compilation unit.
 */
package io.gitee.malbolge.codegen;

import cn.hutool.core.util.ObjUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

/**
 * import 语句优化访问器
 */
class ImportOptimizeVisitor extends VoidVisitorAdapter<CompilationUnit> {

    @Override
    public void visit(ClassOrInterfaceType type, CompilationUnit collector) {
        // 如果类型名带有限定路径
        if (ObjUtil.notEqual(type.getNameWithScope(), type.getNameAsString())) {
            // 收集import
            collector.addImport(type.getNameWithScope());
            // 移除包路径
            type.removeScope();
        }
        // Continues into the type arguments, so qualified generic arguments are shortened too.
        super.visit(type, collector);
    }

}
