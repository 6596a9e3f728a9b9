/*
 * Reads and stores file attachments whose bytes live either in a database column or in object
 * storage referenced by a "bucket/object" id. readFile fetches the content of one record by that
 * storage id, or by record id when the storage id is blank. operate() hands out a FileOperate that
 * queues deletions and additions, taken from multipart request parts or from given entities.
 * exec() then applies them in one transaction: queued deletions first, then storage and a batch
 * save of the queued files. Within one FileOperate the multipart request is resolved on first use
 * and reused by later calls.
 */
package io.gitee.malbolge.file.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.row.Db;

import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.basic.service.BasicService;
import io.gitee.malbolge.bind.HttpDataBinder;
import io.gitee.malbolge.file.FileConfig;
import io.gitee.malbolge.file.entity.SysFile;
import io.gitee.malbolge.file.mapper.SysFileMapper;
import io.gitee.malbolge.oss.OssUtil;
import io.gitee.malbolge.util.UuidUtil;
import io.gitee.malbolge.util.VerifyUtil;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Service;
import org.springframework.validation.BindException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.multipart.MultipartResolver;

/**
 * 文件 Service 层
 */
@Service
public class SysFileService extends BasicService<SysFileMapper, SysFile> {

    /**
     * Binding targets for getFiles: one asks the binder for a list of parts, the other for a
     * single part.
     */
    private static final ResolvableType FILES_TYPE = ResolvableType.forClassWithGenerics(List.class, MultipartFile.class);
    private static final ResolvableType FILE_TYPE = ResolvableType.forClass(MultipartFile.class);

    @Resource
    private HttpServletRequest request;

    @Resource
    private MultipartResolver resolver;

    @Resource
    private FileConfig config;

    /**
     * 读取单个文件内容
     */
    public void readFile(SysFile entity) {
        // A storage id takes precedence; split with limit 2 so only the first slash separates
        // bucket from object, e.g. "b1/x/y" gives bucket "b1" and object "x/y", the form exec
        // writes.
        if (StrUtil.isNotBlank(entity.getDxccId())) {
            String[] ids = entity.getDxccId().split("/", 2);
            InputStream input = OssUtil.get(ids[0], ids[1]);
            byte[] bytes = IoUtil.readBytes(input);
            entity.setFileContent(bytes);
        } else {
            // Without a storage id the record id is required, and only the content column is
            // selected.
            Assert.notNull(entity.getId(), "附件id不能为空");
            byte[] bytes = queryChain()
                    .eq(SysFile::getId, entity.getId())
                    .select(SysFile::getFileContent)
                    .oneAs(byte[].class);
            entity.setFileContent(bytes);
        }
    }

    /**
     * Each call returns a new FileOperate, so queues and the resolved request are never shared
     * between operations.
     */
    public FileOperate operate(){
        return new FileOperate(this);
    }

    @RequiredArgsConstructor
    public static class FileOperate {

        private final SysFileService service;

        /**
         * Resolved on the first getFiles call and reused, so several file parameters can be read
         * from one request.
         */
        private MultipartRequest request;

        /**
         * Created on the first delete call; stays null when nothing was queued, which exec checks.
         */
        private List<SysFile> deletes;

        /**
         * Created on the first queued file; stays null when nothing was queued.
         */
        private List<SysFile> files;

        /**
         * 将表单数据转换为java对象
         *
         * @param binder 绑定上下文
         * @param type   要绑定的类型信息
         * @param map    数据对象
         * @return 将数据转换为java对象
         */
        @SneakyThrows
        private Object bind(HttpDataBinder binder, ResolvableType type, Map<String, MultipartFile> map) {
            // Binds the request's file map against the given type; binding errors surface as a
            // BindException, thrown undeclared through SneakyThrows.
            binder.setTargetType(type);
            binder.bind(new MutablePropertyValues(map));
            if (binder.getBindingResult().hasErrors()) {
                throw new BindException(binder.getBindingResult());
            }
            return binder.getResult();
        }

        /**
         * 获取参数中的文件列表
         *
         * @param name     参数名
         * @param multiple 是否优先按多文件绑定
         */
        @SuppressWarnings({"unchecked"})
        private List<MultipartFile> getFiles(String name, boolean multiple) {
            if (request == null) {
                // Non-multipart requests are rejected before resolving, with a business error.
                if (!service.resolver.isMultipart(service.request)) {
                    throw new BusinessException("当前不是上传文件的请求");
                }
                request = service.resolver.resolveMultipart(service.request);
            }
            // One binder, keyed by the parameter name, serves both binding attempts below.
            HttpDataBinder binder = new HttpDataBinder(null, name);
            binder.init(name);
            List<MultipartFile> files;
            MultipartFile file;
            // 优先取多文件
            if (multiple) {
                // 多文件
                files = (List<MultipartFile>) bind(binder, FILES_TYPE, request.getFileMap());
                if (CollUtil.isNotEmpty(files)) {
                    return files;
                }
                // 单文件
                file = (MultipartFile) bind(binder, FILE_TYPE, request.getFileMap());
                if (file != null) {
                    files = new ArrayList<>();
                    files.add(file);
                    return files;
                }
            } else { // 优先取单文件
                // 单文件
                file = (MultipartFile) bind(binder, FILE_TYPE, request.getFileMap());
                if (file != null) {
                    files = new ArrayList<>();
                    files.add(file);
                    return files;
                }
                // 多文件
                files = (List<MultipartFile>) bind(binder, FILES_TYPE, request.getFileMap());
                if (CollUtil.isNotEmpty(files)) {
                    return files;
                }
            }
            return List.of();
        }

        /**
         * 上传文件
         *
         * @param entity    参数对象
         * @param paramName 参数名
         * @param require   是否必须上传
         */
        @SneakyThrows
        public FileOperate file(SysFile entity, String paramName, boolean require) {
            // Prefers a single-part binding; if a list is bound instead, only its first part is
            // used.
            List<MultipartFile> files = getFiles(paramName, false);
            if (require && CollUtil.isEmpty(files)) {
                throw new BusinessException(paramName + "必须上传");
            }
            MultipartFile file = CollUtil.isEmpty(files) ? null : files.getFirst();
            if (file != null) {
                // The caller's entity itself receives name and content and is queued, so its link
                // fields must already be set unless it has an id.
                entity.setFileName(file.getOriginalFilename());
                entity.setFileContent(file.getBytes());
                file(entity);
            }
            return this;
        }

        /**
         * 上传多个文件
         *
         * @param entity 参数对象
         * @param prefix 参数名前缀
         * @param require  是否必须有一个文件
         */
        @SneakyThrows
        public FileOperate files(SysFile entity, String prefix, boolean require) {
            // Prefers a list binding; with require false and no parts, the loop does nothing and
            // nothing is queued.
            List<MultipartFile> files = getFiles(prefix, true);
            if (require && CollUtil.isEmpty(files)) {
                throw new BusinessException(prefix + "必须上传");
            }
            for (MultipartFile file : files) {
                // Each part becomes a new record copying link name, link id, data and remark from
                // the template entity; the template itself is never queued.
                SysFile item = new SysFile();
                item.setLinkName(entity.getLinkName());
                item.setLinkId(entity.getLinkId());
                item.setFileName(file.getOriginalFilename());
                item.setFileContent(file.getBytes());
                item.setData(entity.getData());
                item.setRemark(entity.getRemark());
                file(item);
            }
            return this;
        }

        /**
         * 根据文件id删除文件
         */
        public FileOperate delete(String id) {
            if (deletes == null) {
                deletes = new ArrayList<>();
            }
            // Queues a stub carrying only the id; exec deletes it by primary key.
            deletes.add(SysFile.builder().id(id).build());
            return this;
        }

        /**
         * 根据关联信息删除文件
         */
        public FileOperate delete(String linkName, String linkId) {
            if (deletes == null) {
                deletes = new ArrayList<>();
            }
            // Queues a stub carrying only link fields; exec removes every row matching both.
            deletes.add(SysFile.builder().linkName(linkName).linkId(linkId).build());
            return this;
        }

        /**
         * 添加文件
         */
        public FileOperate file(SysFile entity) {
            // Link name and id are checked only for records without an id; content and file name
            // are checked for all.
            if (entity.getId() == null) {
                VerifyUtil.notBlank(entity::getLinkName);
                VerifyUtil.notBlank(entity::getLinkId);
            }
            VerifyUtil.notBlank(entity::getFileName);
            VerifyUtil.notBlank(entity::getFileContent);
            if (files == null) {
                files = new ArrayList<>();
            }
            files.add(entity);
            return this;
        }

        /**
         * 执行文件操作
         */
        public void exec() {
             // Deletes and saves run inside Db.tx; an exception thrown here rolls the database
             // work back.
             Db.tx(() -> {
                 if (CollUtil.isNotEmpty(deletes)) {
                     // Link-only stubs have a null id and are filtered out; duplicates are removed
                     // before one batch delete.
                     List<String> ids = deletes.stream()
                             .map(SysFile::getId)
                             .filter(ObjectUtil::isNotNull)
                             .distinct()
                             .toList();
                     if (CollUtil.isNotEmpty(ids)) {
                         service.removeByIds(ids);
                     }
                     // Only stubs with both link fields take part; equal pairs are deduplicated
                     // and each pair runs its own delete query.
                     List<Pair<String, String>> list = deletes.stream()
                             .filter(entity -> entity.getLinkId() != null && entity.getLinkName() != null)
                             .map(entity -> Pair.of(entity.getLinkName(), entity.getLinkId()))
                             .distinct()
                             .toList();
                     if (CollUtil.isNotEmpty(list)) {
                         for (Pair<String, String> item : list) {
                             service.updateChain()
                                     .eq(SysFile::getLinkName, item.getKey())
                                     .eq(SysFile::getLinkId, item.getValue()).remove();
                         }
                     }
                 }
                 if (CollUtil.isNotEmpty(files)) {
                     // The configured mode may contain db, oss or both; with neither, the
                     // exception below aborts the transaction.
                     Set<FileConfig.Mode> mode = service.config.getMode();
                     boolean isDb = mode.contains(FileConfig.Mode.db);
                     boolean isOss = mode.contains(FileConfig.Mode.oss);
                     if (isDb || isOss) {
                         for (SysFile file : files) {
                             // Size is the content byte count; the suffix is taken from the file
                             // name, e.g. "a.tar.gz" gives "gz".
                             file.setFileSize((long) ArrayUtil.length(file.getFileContent()));
                             file.setFileSuffix(FileUtil.getSuffix(file.getFileName()));
                             if (isOss) {
                                 // A random object name is generated and OssUtil.hash picks the
                                 // bucket from it; "bucket/object" is stored as the storage id
                                 // that readFile splits.
                                 String object = UuidUtil.uuid4();
                                 String bucket = OssUtil.hash(null, null, object);
                                 OssUtil.put(bucket, object, new ByteArrayInputStream(file.getFileContent()), file.getFileSize());
                                 file.setDxccId(bucket + "/" + object);
                             }
                             // In oss-only mode the bytes are cleared so the row keeps just
                             // metadata and the storage id; readFile then reads through that id.
                             if (!isDb) {
                                 file.setFileContent(null);
                             }
                         }
                         // New and existing records are written in one batch after every file has
                         // been processed.
                         service.saveOrUpdateBatch(files);
                     } else {
                         throw new BusinessException("未配置附件存储位置：" + mode);
                     }
                 }
                 // Returning true lets Db.tx commit the work done above.
                 return true;
             });
        }
    }
}
