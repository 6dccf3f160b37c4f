/*
 * Drives /dataview through one admin client that logs in once before all tests. Pages are checked
 * as HTML strings, and the export as JSON. The tests cover the query-only page, paged listing with
 * translated columns, posted query arguments, export, and a Groovy-backed object. Template reload
 * is tested by editing the served template and restoring it in finally. DATETIME formatting is
 * checked from four threads, and an unknown object must answer 500.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.jalrelia.gaia.web.template.DataFormatBuilder;
import com.jalrelia.gaia.web.template.IDataFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataViewServlet (/dataview) on the seeded system objects attachments (default template, dictionary column,
 * paging, query arguments, export) and groovy_squares (DataProviderInGroovy with its own template).
 */
public class DataViewServletTest extends WebTestBase {

	/**
	 * Shared by every test in the class; set once by login.
	 */
	private static Client client;

	@BeforeClass
	public static void login() throws Exception {
		client = new Client().login("admin", "admin123");
	}

	@Test
	public void listsSeededRowsTranslatedAndPaged() throws Exception {
		// without postBack the page only offers the query
		String page = client.call("GET", "/dataview", "objectCode", "attachments");
		// client.status holds the HTTP status of the last call.
		assertEquals(200, client.status);
		assertTrue(page, page.contains("<h1>附件</h1>") && page.contains("method=\"post\"") && !page.contains("合同.txt"));

		page = client.call("GET", "/dataview", "objectCode", "attachments", "postBack", "1", "index", "0", "size", "2");
		assertEquals(200, client.status);
		assertTrue(page, page.contains("<th>文件名</th><th>类型</th>"));
		assertTrue(page, page.contains("<td>600</td><td>合同.txt</td><td>文本文件</td><td>10</td><td>dataview-seed</td>"));
		assertTrue(page, page.contains("<td>601</td><td>照片.png</td><td>图片</td>"));
		assertFalse(page, page.contains("报价.xlsx"));
		long count = ((Number) scalar("select count(*) from sys_comm_attachment")).longValue();
		// (count + 1) / 2 rounds up for size 2, e.g. 5 rows give "第1/3页，共5行"; request index 0 is
		// shown as page 1.
		assertTrue(page, page.contains("第1/" + (count + 1) / 2 + "页，共" + count + "行"));
		// The next-page link carries index=1, with & escaped as &amp; in the HTML.
		assertTrue(page, page.contains("postBack=1&amp;index=1&amp;size=2\">下一页</a>"));

		page = client.call("GET", "/dataview", "objectCode", "attachments", "postBack", "1", "index", "1", "size", "2");
		assertTrue(page, page.contains("<td>602</td><td>报价.xlsx</td><td>电子表格</td>") && page.contains(">上一页</a>"));
	}

	@Test
	public void postsQueryArguments() throws Exception {
		// objectCode travels in the URL and the query arguments as form fields; only row 600 comes
		// back, not other rows whose name contains 合同.
		String page = client.call("POST", "/dataview?objectCode=attachments", "source", "dataview-seed", "orgName", "合同");
		assertEquals(200, client.status);
		assertTrue(page, page.contains("<td>600</td><td>合同.txt</td>"));
		assertFalse(page, page.contains("合同附件.png") || page.contains("说明.txt"));
		assertTrue(page, page.contains("第1/1页，共1行"));
	}

	@Test
	public void exportsTheQueriedRows() throws Exception {
		// target=export answers JSON with columns and rows, and the row keys are lower-case column
		// names such as orgname.
		JsonObject r = client.json("GET", "/dataview", "objectCode", "attachments", "target", "export", "source", "dataview-seed");
		assertEquals(5, r.getAsJsonArray("columns").size());
		JsonArray rows = r.getAsJsonArray("rows");
		assertEquals(4, rows.size());
		assertEquals("报价.xlsx", rows.get(2).getAsJsonObject().get("orgname").getAsString());
		assertEquals("电子表格", rows.get(2).getAsJsonObject().get("filetypename").getAsString());
	}

	@Test
	public void groovyProviderRendersTheScriptResult() throws Exception {
		// n bounds the rows: there is a row for 4 with 16, and no row for 5.
		String page = client.call("POST", "/dataview?objectCode=groovy_squares", "n", "4");
		assertEquals(200, client.status);
		assertTrue(page, page.contains("<h1>平方表</h1>") && page.contains("<tr><td>4</td><td>16</td></tr>"));
		assertFalse(page, page.contains("<td>5</td>"));
	}

	@Test
	public void reloadTemplateShowsTheEditedTemplate() throws Exception {
		// the tests' own template, in the copy of src/test/webapp the app serves
		Path file = own.resolve("WEB-INF/test/dataview/groovy-squares.ftl");
		byte[] original = Files.readAllBytes(file);
		try {
			Files.write(file, new String(original, StandardCharsets.UTF_8).replace("<th>平方</th>", "<th>平方值</th>")
					.getBytes(StandardCharsets.UTF_8));
			// reloadTemplate answers the plain text OK, and the next render uses the edited
			// header.
			assertEquals("OK", client.call("GET", "/dataview", "target", "reloadTemplate"));
			assertTrue(client.call("POST", "/dataview?objectCode=groovy_squares", "n", "2").contains("<th>平方值</th>"));
		} finally {
			// The original bytes are written back and reloaded, so later tests render the unedited
			// template.
			Files.write(file, original);
			client.call("GET", "/dataview", "target", "reloadTemplate");
		}
	}

	@Test
	public void dateColumnsFormatRightFromManyThreads() throws Exception {
		// One shared IDataFormat instance is used by all four threads at the same time.
		final IDataFormat format = DataFormatBuilder.getInstance().getDataFormat("DATETIME");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> wrong = new ArrayList<Future<String>>();
			for (int t = 0; t < 4; t++) {
				// Thread t starts t × 977 days after the epoch, e.g. 1954 days for t = 2, and
				// walks 5000 steps of 3600123 ms, so minutes and seconds keep changing.
				final long start = t * 977L * 86400000L;
				wrong.add(pool.submit(() -> {
					SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					for (int i = 0; i < 5000; i++) {
						Date date = new Date(start + i * 3600123L);
						// Each thread compares against its own SimpleDateFormat and returns the
						// first mismatch as text; null means every date matched.
						if (!own.format(date).equals(format.format(date))) {
							return own.format(date) + " as " + format.format(date);
						}
					}
					return null;
				}));
			}
			for (Future<String> w : wrong) {
				// get also rethrows, wrapped, any exception a task threw.
				assertNull(w.get());
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void unknownObjectAnswersAnError() throws Exception {
		// An unknown objectCode with postBack must give HTTP 500.
		client.call("GET", "/dataview", "objectCode", "no_such_view", "postBack", "1");
		assertEquals(500, client.status);
	}
}
