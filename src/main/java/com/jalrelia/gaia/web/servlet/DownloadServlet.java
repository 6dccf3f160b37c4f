/*
 * Streams a file back to the client as an attachment. The "target" parameter picks one of two
 * sources. The first is a file under the temp upload directory, optionally replaced by a
 * scaled-down thumbnail cached beside it. The second is a stored attachment whose record is loaded
 * by "attachmentId" and found under the upload directory. Both directories come from the Setting
 * object kept in the servlet context under "app.setting". Headers are set before the response
 * stream is opened, and any failure is logged and answered with status 500.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.entities.SysCommAttachmentEntity;
import com.jalrelia.gaia.biz.services.SysCommAttachmentService;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.ImageUtil;
import com.jalrelia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DownloadServlet extends HttpServlet {
    private Logger logger = Logger.getLogger(DownloadServlet.class);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Delegates to HttpServlet's method dispatch, so a GET request reaches doGet below.
        super.service(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");
            OutputStream os = null;
            InputStream is = null;
            try {
                // Any other target value, including a missing one, falls to the attachment branch.
                if ("tempFile".equalsIgnoreCase(request.getParameter("target"))) {
                    // Every ".." sequence is removed before the name is appended to the temp
                    // directory; a missing fileName parameter makes this line throw, which ends in
                    // a 500.
                    String fileName = request.getParameter("fileName").replace("..", "");
                    String downloadName = request.getParameter("downloadName");
                    if (StringUtil.isNullOrEmpty(downloadName)) {
                        // Example: fileName "2020/report.xlsx" gives downloadName "report.xlsx"
                        // and, below, a file-type header of "xlsx".
                        downloadName = FilenameUtils.getName(fileName);
                    }
                    String extension = FilenameUtils.getExtension(fileName);
                    if (!StringUtil.isNullOrEmpty(extension)) {
                        response.addHeader("file-type", extension);
                    }
                    File tempFile = new File(setting.getTempUploadPath().concat(File.separator).concat(fileName));
                    if (!tempFile.exists()) {
                        // This is caught by the generic handler below, so a missing temp file
                        // yields 500 rather than 404.
                        throw new ServletException("临时文件不存在或已被删除：" + fileName);
                    }
                    if (!StringUtil.isNullOrEmpty(request.getParameter("thumbnail"))) {
                        File thumbnailFile = new File(tempFile.getAbsolutePath() + "-thumbnail");
                        // A cached thumbnail is reused only when it is non-empty, so a zero-length
                        // file left by an earlier failed attempt is regenerated.
                        if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
                            is = new FileInputStream(thumbnailFile);
                        }else {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(thumbnailFile);
                                // The scaled image is written into the cache file, and the stream
                                // is closed in the finally block before the file is reopened for
                                // reading.
                                ImageUtil.zoomPicture(tempFile.getAbsolutePath(), 400, fos);
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                            }
                            is = new FileInputStream(thumbnailFile);
                        }
                    } else {
                        is = new FileInputStream(tempFile);
                    }
                    response.setContentType("application/octet-stream");
                    // URLEncoder uses form encoding, so a space in the name becomes "+" and
                    // non-ASCII characters become UTF-8 percent escapes.
                    response.addHeader("Content-Disposition", "attachment; filename=".concat(URLEncoder.encode(downloadName, "UTF-8")));
                } else {
                    SysCommAttachmentEntity ent = (SysCommAttachmentEntity) SysCommAttachmentService.getInstance().getEntity(request.getParameter("attachmentId"));
                    is = new FileInputStream(String.format("%s/%s", setting.getUploadPath(), ent.getRelativeName()));
                    response.setContentType("application/octet-stream");
                    response.addHeader("file-type", ent.getFileType());
                    response.addHeader("server-info", "gxmis-appserver");
                    response.addHeader("Content-Disposition", String.format("attachment; filename=%s", URLEncoder.encode(ent.getOrgName(), "UTF-8")));
                    // download-success is sent only on the attachment branch; the temp-file branch
                    // sets only file-type.
                    response.addHeader("download-success", "true");
                }
                // All headers must be added before this point, because writing the body can commit
                // the response.
                os = response.getOutputStream();
                IOUtils.copy(is, os);
                os.flush();
            } finally {
                // Both streams are null-checked because either open may have failed before it was
                // assigned.
                if (null != os) {
                    os.close();
                }
                if (null != is) {
                    is.close();
                }
            }
        } catch (java.io.FileNotFoundException fnfe) {
            logger.error("文件不存在", fnfe);
            // Both handlers only set the status, so if copying had already started, the partial
            // body has already been sent.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception ex) {
            logger.error("下载文件异常", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
