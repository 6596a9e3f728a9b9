/*
 * Wraps an uploaded multipart Part so it reports a given file name and a name that can be reset.
 * Stream, size, headers, writing and deleting all go to the wrapped part.
 */
package io.gitee.malbolge.bind;

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/**
 * 上传文件：名称为规范化后的参数路径，其余交给原文件
 */
class PartWrapper implements Part {

    private final Part part;

    @Getter
    private final String fileName;

    @Getter
    @Setter
    private String name;

    PartWrapper(Part part, String fileName) {
        this.part = part;
        this.fileName = fileName;
        // Starts as the original parameter name until the setter replaces it.
        this.name = part.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return part.getInputStream();
    }

    @Override
    public String getContentType() {
        return part.getContentType();
    }

    @Override
    public String getSubmittedFileName() {
        // Returns the name given to the constructor, not the client's submitted name, so code
        // reading the submitted name sees the replacement.
        return fileName;
    }

    @Override
    public long getSize() {
        return part.getSize();
    }

    @Override
    public void write(String fileName) throws IOException {
        part.write(fileName);
    }

    @Override
    public void delete() throws IOException {
        part.delete();
    }

    @Override
    public String getHeader(String name) {
        // Headers, Content-Disposition included, still carry the original names.
        return part.getHeader(name);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        return part.getHeaders(name);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return part.getHeaderNames();
    }
}
