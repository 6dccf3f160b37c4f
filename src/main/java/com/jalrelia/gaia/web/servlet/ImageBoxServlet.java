/*
 * Handles image upload and download against directories read from the "app.setting" context
 * attribute. POST parses a multipart body and writes each file part under web.upload.path with a
 * random UUID name that keeps its extension. It collects each plain field into a map and returns a
 * JSON result pairing original and new names. If the fields include target=jump, the request is
 * forwarded to the page in "behavior" instead. GET streams a named file from web.download.path,
 * answering 404 for an empty name or absent file and 500 on other errors.
 */
package com.jalrelia.gaia.web.servlet;

import com.google.gson.Gson;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ImageBoxServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(ImageBoxServlet.class);

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Result result = new Result();// 返回结果
		// 用于存放上传过程中的非文件数据
		Map<String, String> postData = new HashMap<String, String>();
		// 为返回Json结果序列化
		Gson gson = new Gson();

		if (!ServletFileUpload.isMultipartContent(request)) {
			result.setSuccess(false);
			result.setMessage("不受支持的文件上传方式");

			response.setCharacterEncoding("UTF-8");
			response.addHeader("Content-Type", "application/json");
			response.getOutputStream().write(gson.toJson(result).getBytes("UTF-8"));
			return;
		}

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("utf-8");

		try {
			Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");
			// Falls back to "D:/" when the property is not set.
			String uploadPath = setting.getProperty("web.upload.path", "D:/");

			List<Map> newNames = new ArrayList<Map>();

			// Parts are handled in body order, so a field reaches postData only if parsing got
			// that far, and a failure part-way leaves earlier files on disk.
			for (FileItem item : upload.parseRequest(request)) {
				// 如果是文件类型
				if (!item.isFormField()) {
					InputStream stream = null;
					Map nameMap = new HashMap();
					try {
						stream = item.getInputStream();

						// Example: an upload named "cat.png" is stored as "<uuid>.png"; a name
						// with no extension gives "<uuid>." because the extension is empty.
						String newName = String.format("%s.%s", UUID.randomUUID(),
								FilenameUtils.getExtension(item.getName()));
						OutputStream os = new FileOutputStream(String.format("%s/%s", uploadPath, newName));
						try {
							IOUtils.copy(stream, os);
						} finally {
							// Closed in finally so the file handle is released even when the copy
							// fails.
							os.close();
						}

						nameMap.put("orgName", item.getName());
						nameMap.put("newName", newName);
						newNames.add(nameMap);
					} catch (Exception e) {
						// Wrapping every error as FileUploadException routes it to the "文件上传异常"
						// message below.
						throw new FileUploadException(e.getMessage());
					} finally {
						if (stream != null) {
							stream.close();
						}
					}
				} else {// 非文件数据

					// The \A delimiter makes the whole field one token, so the loop runs at most
					// once, and an empty field yields "".
					Scanner scanner = new Scanner(item.getInputStream(), "UTF-8").useDelimiter("\\A");
					StringBuffer sb = new StringBuffer();
					while (scanner.hasNext()) {
						sb.append(scanner.next());
					}
					postData.put(item.getFieldName(), sb.toString());
				}
			}

			result.setSuccess(true);
			// The name list is serialized to a JSON string before being stored, so clients receive
			// it as a string inside the result JSON.
			result.addParams("newNames", gson.toJson(newNames));

		} catch (FileUploadException e) {
			logger.error(e);

			result.setSuccess(false);
			result.setMessage("文件上传异常");
		} catch (IOException e) {
			logger.error(e);

			result.setSuccess(false);
			result.setMessage("IO异常");

		}

		// 如果设置了target=jump，则不返回数据而转到behavior指定的页面。
		if (postData.containsKey("target") && "jump".equals(postData.get("target"))) {
			// 只转到应用公开的页面，WEB-INF、META-INF下受保护的资源不经转发提供
			String path = URI.create("/").resolve(postData.get("behavior")).normalize().getPath().toUpperCase();
			// The check runs on the resolved, normalized and upper-cased path, so
			// "/img/../web-inf/x.jsp" becomes "/WEB-INF/X.JSP" and is refused with 403.
			if (path.startsWith("/WEB-INF") || path.startsWith("/META-INF")) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// The forward happens whether or not the upload succeeded, and the result object is
			// not written in this case.
			request.getRequestDispatcher(postData.get("behavior")).forward(request, response);
			return;
		}

		response.setCharacterEncoding("UTF-8");
		response.addHeader("Content-Type", "application/json");
		response.getOutputStream().write(gson.toJson(result).getBytes("UTF-8"));
	}

	/**
	 * 文件下载
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");
			String downloadPath = setting.getProperty("web.download.path", "D:/");

			OutputStream os = null;
			InputStream is = null;
			try {
				String fileName = request.getParameter("fileName");
				// Thrown here so the outer handler answers 404 for a missing or empty name.
				if (StringUtil.isNullOrEmpty(fileName)) {
					throw new FileNotFoundException();
				}
				// 防止相对路径攻击(不允许集成带..的父目录）
				fileName = fileName.replace("..", "");

				File file = null;

				// Avoids a doubled separator when the configured path already ends with one.
				if (downloadPath.endsWith(File.separator)) {
					file = new File(downloadPath.concat(fileName));
				} else {
					file = new File(downloadPath.concat(File.separator).concat(fileName));
				}

				if (!file.exists()) {
					throw new FileNotFoundException("文件不存在:" + file.getAbsolutePath());
				}

				is = new FileInputStream(file);

				// The content type is guessed from the file by the platform's installed file type
				// detectors.
				response.setContentType(Files.probeContentType(file.toPath()));

				response.addHeader("file-type", FilenameUtils.getExtension(fileName));

				// Without openInNew the file is sent as an attachment; any non-empty value omits
				// Content-Disposition, so the browser may show the file inline.
				if (StringUtil.isNullOrEmpty(request.getParameter("openInNew"))) {
					response.addHeader("Content-Disposition",
							String.format("attachment; filename=%s", URLEncoder.encode(fileName, "UTF-8")));
				}

				response.addHeader("download-success", "true");

				int read = 0;
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				byte[] bytes = new byte[4096];

				os = response.getOutputStream();

				while ((read = is.read(bytes)) != -1) {
					os.write(bytes, 0, read);
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (null != os) {
					os.close();
				}
				if (null != is) {
					is.close();
				}
			}
		} catch (java.io.FileNotFoundException fnfe) {
			logger.error(fnfe);

			// Only the status is set; no error body is written.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			logger.error(e);

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
