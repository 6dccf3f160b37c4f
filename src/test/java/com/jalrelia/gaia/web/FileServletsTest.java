/*
 * Drives the download, image box and code-import endpoints over HTTP as a logged-in admin, on
 * files each test first writes into the app's temp and upload folders. One Client, logged in once
 * before any test, is shared by all tests, so each call's status, headers and body are read from
 * it right after that call. The upload helper builds multipart bodies by hand for the image box
 * and import endpoints, while downloads go through Client.call. Some tests also write attachment
 * rows straight into the database so the download can find them by id.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DownloadServlet (/download), ImageBoxServlet (/imagebox) and ImportData.action importCodeData, on files the test makes.
 */
public class FileServletsTest extends WebTestBase {

	/**
	 * Shared by every test in the class; its status, last and body fields hold only the answer of
	 * the most recent call, so each assertion must come right after its own call.
	 */
	private static Client client;
	private static File tempDir;
	private static File uploadDir;

	@BeforeClass
	public static void login() throws Exception {
		// Logging in once here means every test runs as admin in the same session.
		client = new Client().login("admin", "admin123");
		// the folders of web.temp.upload.path and web.upload.path (= web.download.path) must exist
		tempDir = new File(setting().getTempUploadPath());
		uploadDir = new File(setting().getUploadPath());
		// mkdirs leaves existing folders as they are, so reruns against the same folders work; the
		// attachments subfolder matches the relativeName used in the attachment rows below.
		tempDir.mkdirs();
		new File(uploadDir, "attachments").mkdirs();
	}

	@Test
	public void downloadTempFileUnderItsDownloadName() throws Exception {
		// The file goes straight into the temp folder under its stored name; downloadName changes
		// only the name the browser is offered.
		Files.write(new File(tempDir, "report.txt").toPath(), "temp body".getBytes(StandardCharsets.UTF_8));
		String body = client.call("GET", "/download", "target", "tempFile", "fileName", "report.txt",
				"downloadName", "报表.txt");
		assertEquals(200, client.status);
		assertEquals("temp body", body);
		// The header carries the URL-encoded name, so the non-ASCII download name is compared in
		// its encoded form.
		assertEquals("attachment; filename=" + java.net.URLEncoder.encode("报表.txt", "UTF-8"),
				client.last.getHeaderField("Content-Disposition"));
	}

	@Test
	public void downloadTempImageAsThumbnail() throws Exception {
		File image = new File(tempDir, "photo.png");
		// Removing any earlier thumbnail file beside the image means the size checked below comes
		// from this run's 800x500 image and not from a file left by an earlier run.
		new File(image.getPath() + "-thumbnail").delete();
		ImageIO.write(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB), "png", image);
		client.call("GET", "/download", "target", "tempFile", "fileName", "photo.png", "thumbnail", "1");
		assertEquals(200, client.status);
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(client.body));
		// 800x500 comes back as 400x250: both sides are halved and the 1.6 aspect ratio is kept.
		assertEquals(400, thumbnail.getWidth());
		assertEquals(250, thumbnail.getHeight());
	}

	@Test
	public void downloadAttachmentById() throws Exception {
		Files.write(new File(uploadDir, "attachments/a650.txt").toPath(), "attachment 650".getBytes(StandardCharsets.UTF_8));
		// REPLACE keeps the test repeatable by overwriting row 650 if an earlier run left it;
		// relativeName points at the file written above, under the upload folder.
		query("REPLACE INTO sys_comm_attachment (id, orgName, relativeName, fileType, fileSize, source, sourceRef, userId)"
				+ " VALUES (650, '合同.txt', 'attachments/a650.txt', 'txt', 14, 'files', 'download', 1)");
		String body = client.call("GET", "/download", "attachmentId", "650");
		assertEquals(200, client.status);
		assertEquals("attachment 650", body);
		// file-type echoes the row's fileType column, and the offered name is the row's orgName,
		// not the stored file name.
		assertEquals("txt", client.last.getHeaderField("file-type"));
		assertEquals("attachment; filename=合同.txt",
				URLDecoder.decode(client.last.getHeaderField("Content-Disposition"), "UTF-8"));
	}

	@Test
	public void downloadMissingFilesAnswerAnErrorStatus() throws Exception {
		// A missing temp file gives an empty body with status 500.
		assertEquals("", client.call("GET", "/download", "target", "tempFile", "fileName", "missing.txt"));
		assertEquals(500, client.status);
		// Row 651 exists but its file was never written, so the lookup by id succeeds, the read
		// fails, and the answer is again 500.
		query("REPLACE INTO sys_comm_attachment (id, orgName, relativeName, fileType, userId)"
				+ " VALUES (651, 'gone.txt', 'attachments/gone.txt', 'txt', 1)");
		assertEquals("", client.call("GET", "/download", "attachmentId", "651"));
		assertEquals(500, client.status);
	}

	@Test
	public void imageBoxUploadsThenStreamsBack() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Two file parts go in one request; the answer lists one entry per part, in upload order,
		// each with its original and its stored name.
		JsonObject r = JsonParser.parseString(upload("/imagebox", "file", "照片.png", png.toByteArray(),
				"file", "note.txt", "box note".getBytes(StandardCharsets.UTF_8))).getAsJsonObject();
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		// newNames arrives as a JSON string inside params, so it is parsed a second time.
		JsonArray names = JsonParser.parseString(r.getAsJsonObject("params").get("newNames").getAsString()).getAsJsonArray();
		assertEquals(2, names.size());
		assertEquals("照片.png", names.get(0).getAsJsonObject().get("orgName").getAsString());
		String pngName = names.get(0).getAsJsonObject().get("newName").getAsString();
		String txtName = names.get(1).getAsJsonObject().get("newName").getAsString();
		assertTrue(pngName.endsWith(".png"));
		// The stored PNG sits directly under the upload folder with the same byte length that was
		// sent, so the bytes are saved unchanged.
		assertEquals(png.size(), new File(uploadDir, pngName).length());

		// A GET by stored name streams the file back; unlike /download, a missing name answers
		// 404.
		assertEquals("box note", client.call("GET", "/imagebox", "fileName", txtName));
		assertEquals("txt", client.last.getHeaderField("file-type"));
		client.call("GET", "/imagebox", "fileName", "missing.png");
		assertEquals(404, client.status);
	}

	@Test
	public void imageBoxJumpsToPublicPagesOnly() throws Exception {
		byte[] jump = "jump".getBytes(StandardCharsets.UTF_8);
		// Parts with a null file name are plain form fields carrying the jump path: a public page
		// gets a form page back, and a path under WEB-INF gets 403.
		assertTrue(upload("/imagebox", "target", null, jump, "behavior", null, "/login.html".getBytes(StandardCharsets.UTF_8))
				.contains("<form"));
		upload("/imagebox", "target", null, jump, "behavior", null, "/WEB-INF/setting.properties".getBytes(StandardCharsets.UTF_8));
		assertEquals(403, client.status);
	}

	@Test
	public void imageBoxRefusesAPlainPost() throws Exception {
		// A form-encoded POST with no multipart body is answered with success false.
		JsonObject r = client.json("POST", "/imagebox", "x", "1");
		assertFalse(r.get("success").getAsBoolean());
	}

	@Test
	public void importCodeDataFromXlsxAndXls() throws Exception {
		// The same sheet layout is written once as XLSX and once as XLS, so both readers are
		// exercised.
		for (Workbook book : new Workbook[] { new XSSFWorkbook(), new HSSFWorkbook() }) {
			// a blank header cell between the columns, a blank row between the rows and a formula (read as its value)
			Sheet sheet = book.createSheet();
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("code");
			header.createCell(2).setCellValue("name");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("A1");
			row.createCell(2).setCellValue("甲");
			row = sheet.createRow(3);
			row.createCell(0).setCellFormula("1+2");
			row.createCell(2).setCellValue("丙");
			// Evaluating before writing stores the formula's cached result 3 in the cell, and that
			// value is what the import reads.
			book.getCreationHelper().createFormulaEvaluator().evaluateAll();
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			book.write(file);
			book.close();

			String name = book instanceof XSSFWorkbook ? "codes.xlsx" : "codes.xls";
			JsonObject r = JsonParser.parseString(upload("/ImportData.action?verb=put&target=importCodeData",
					"file", name, file.toByteArray())).getAsJsonObject();
			assertTrue(r.toString(), r.get("success").getAsBoolean());
			// Traced: header columns 0 and 2 give the keys code and name, and the blank column 1
			// is dropped; row 1 gives A1 with 甲, missing row 2 is skipped, and row 3's formula 1+2
			// gives "3". The file name is the assertion message, so a failure shows which format
			// broke.
			assertEquals(name, "[{\"code\":\"A1\",\"name\":\"甲\"},{\"code\":\"3\",\"name\":\"丙\"}]",
					r.getAsJsonObject("params").get("list").getAsString());
		}
	}

	@Test
	public void importCodeDataRefusesOtherFiles() throws Exception {
		// A .csv upload is refused with the servlet's unsupported-format message instead of being
		// parsed.
		JsonObject r = JsonParser.parseString(upload("/ImportData.action?verb=put&target=importCodeData",
				"file", "codes.csv", "code,name".getBytes(StandardCharsets.UTF_8))).getAsJsonObject();
		assertFalse(r.get("success").getAsBoolean());
		assertEquals("不支持的文件格式", r.get("message").getAsString());
	}

	/** POSTs multipart/form-data: (field, file name or null for a form field, bytes) triples */
	private static String upload(String path, Object... parts) throws Exception {
		// nanoTime makes it unlikely that the boundary text occurs inside the part bytes.
		String boundary = "----boundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Parts are read three at a time: field name, then file name or null, then bytes; a
		// trailing group shorter than three is ignored. For example, six parts give i = 0 and i =
		// 3.
		for (int i = 0; i + 2 < parts.length; i += 3) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"")
					+ "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// The third element of each triple must be a byte[]; anything else throws
			// ClassCastException here.
			body.write((byte[]) parts[i + 2]);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The boundary followed by -- ends the body; the Content-Type header below must name that
		// same boundary.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(path, "POST", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}
}
