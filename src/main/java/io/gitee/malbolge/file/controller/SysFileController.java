/*
 * Serves the /sysFile endpoints for uploading, deleting, downloading and paging stored files,
 * delegating storage to SysFileService. A download loads only the file's key fields, has the
 * service fill in its bytes, and then returns them with headers for either inline preview or
 * attachment.
 */
package io.gitee.malbolge.file.controller;

import com.mybatisflex.core.constant.SqlOperator;
import com.mybatisflex.core.query.QueryChain;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.query.SqlOperators;

import io.gitee.malbolge.basic.controller.BasicController;
import io.gitee.malbolge.basic.exception.BusinessException;
import io.gitee.malbolge.file.entity.SysFile;
import io.gitee.malbolge.file.service.SysFileService;
import io.gitee.malbolge.model.PageVo;

import jakarta.annotation.Resource;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sysFile")
public class SysFileController extends BasicController
{
    @Resource
    private SysFileService fileService;

    @RequestMapping("/upload")
    public void upload(SysFile entity)
    {
        fileService.operate().files(entity, "file", true).exec();
    }

    @RequestMapping("/delete")
    public void delete(@RequestParam String id)
    {
        fileService.operate().delete(id).exec();
    }

    @RequestMapping("/download")
    public Object download(@RequestParam String id, boolean preview)
    {
        // Only id, file name and dxccId are selected, so the bytes are not loaded by this query.
        SysFile file = fileService.queryChain()
                .eq(SysFile::getId, id)
                .select(SysFile::getId,
                        SysFile::getFileName,
                        SysFile::getDxccId)
                .one();
        if (file == null)
        {
            throw new BusinessException("未找到文件：" + id);
        }

        // The query left fileContent unset, so the response body depends on this call to populate
        // it.
        fileService.readFile(file);

        return ResponseEntity.ok()
                .headers(headers ->
                {
                    // With preview true the browser is told to show the file inline; otherwise it
                    // downloads it. The file name is encoded as UTF-8 so non-ASCII names survive.
                    headers.setContentDisposition(
                            (preview ? ContentDisposition.inline() : ContentDisposition.attachment())
                                    .filename(file.getFileName(), StandardCharsets.UTF_8)
                                    .build()
                    );
                    // The type is guessed from the file name's extension; an unknown extension
                    // yields null rather than a guessed type.
                    MediaType mediaType = MediaTypeFactory.getMediaType(file.getFileName()).orElse(null);
                    headers.setContentType(mediaType);
                    // These two headers stop the browser from sniffing the content as another type
                    // and sandbox it if shown inline, so uploaded files cannot run as active
                    // pages.
                    headers.set("X-Content-Type-Options", "nosniff");
                    headers.set("Content-Security-Policy", "sandbox");
                })
                .body(file.getFileContent());
    }

    @RequestMapping("/query")
    public Object query(PageVo page, SysFile entity)
    {
        // Non-null fields of the entity become filter conditions, with file name and remark
        // matched by LIKE instead of equality.
        QueryWrapper query = QueryChain.create(entity, SqlOperators.of()
                        .set(SysFile::getFileName, SqlOperator.LIKE)
                        .set(SysFile::getRemark, SqlOperator.LIKE))
                .select(
                        SysFile::getXtLrsj,
                        SysFile::getXtLrrxm);
        // Newest entries come first, and id ascending breaks ties so page boundaries stay stable.
        return fileService.page(page.toPage(), query.orderBy(SysFile::getXtLrsj, false).orderBy(SysFile::getId, true));
    }
}
