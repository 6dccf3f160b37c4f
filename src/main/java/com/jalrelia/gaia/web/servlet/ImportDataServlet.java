/*
 * Imports tabular data from an uploaded Excel workbook over the REST PUT path. A request with
 * target=importCodeData is parsed as multipart, and each file part is read by ExcelFileReader
 * according to its extension. The rows are returned as JSON under "list", and other PUT targets go
 * to RESTServlet.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.web.poi.ExcelFileReader;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportDataServlet extends RESTServlet {
    @Override
    protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
        if ("importCodeData".equals(request.getParameter("target"))) {
            return importCodeData(request, response);
        }
        return super.doRESTPut(request, response);
    }

    private Result importCodeData(HttpServletRequest request, HttpServletResponse response) {
        Result result = new Result();
        try {
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new Exception("不受支持的文件上传方式");
            }

            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setHeaderEncoding("utf-8");

            // Form fields are ignored, and each file part calls addParams with the same "list"
            // key.
            for (FileItem item : upload.parseRequest(request)) {
                // 如果是文件类型
                if (!item.isFormField()) {
                    InputStream stream = null;
                    try {
                        stream = item.getInputStream();
                        // The extension test is case-sensitive, so "DATA.XLSX" is rejected; a name
                        // ending in "xlsx" never also ends in "xls", so the two branches cannot
                        // overlap.
                        if (item.getName() != null && item.getName().endsWith("xlsx")) {
                            result.addParams("list", toJSON(ExcelFileReader.readExcel2007Stream(stream)));
                        } else if (item.getName() != null && item.getName().endsWith("xls")) {
                            result.addParams("list", toJSON(ExcelFileReader.readExcel2003Stream(stream)));
                        } else {
                            // Any error, including this one and a non-multipart request, ends in
                            // the catch below with success false and the exception's message.
                            throw new Exception("不支持的文件格式");
                        }

                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            }

            result.setSuccess(true);

        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }

        return result;
    }
}
