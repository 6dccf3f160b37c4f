/*
 * Brings up one shared Jetty instance for all test classes and gives them ways to reach it and its
 * database. startWebApp copies the tests' webapp files, merges the settings into that copy, runs
 * the seed script over JDBC with the merged settings, then starts Jetty and records the base URL.
 * query and scalar read the database through the running app's Setting, so they need the app
 * started first. Client builds each request from name/value pairs, sends it through send, and
 * carries the cookies each response sets into the next request.
 */
package com.jalrelia.gaia.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.web.util.Setting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the real webapp (web.xml, Spring context, service mapping) once per test JVM in Jetty on 127.0.0.1,
 * against the MariaDB that db/start.sh started, and gives tests an HTTP client that keeps its own cookies.
 * Before it starts, the tests' rows (src/test/data/seed.sql) go into that database over db/seed.sql.
 * The tests' own webapp files (src/test/webapp: their data views, export mapping and settings) are copied to a
 * temporary folder that Jetty serves beside the shipped webapp; the app starts on setting.properties followed by the
 * tests' WEB-INF/test/setting.properties, named by -Dgaia.setting as a user would.
 */
public abstract class WebTestBase {

	/**
	 * Non-null once startWebApp has run; the check at the top of startWebApp uses it so the app
	 * starts only once per JVM.
	 */
	protected static Server server;
	protected static WebAppContext webapp;
	protected static String base;
	/** the copy of src/test/webapp the app serves: tests may change its files */
	protected static Path own;

	@BeforeClass
	public static void startWebApp() throws Exception {
		startWebApp("");
	}

	/** starts the app once per JVM, with moreSettings after the shipped and the tests' settings */
	protected static synchronized void startWebApp(String moreSettings) throws Exception {
		// Once a server exists every later call returns here, so moreSettings take effect only on
		// the first call in the JVM.
		if (server != null) {
			return;
		}
		own = Files.createTempDirectory("gaia-test-webapp");
		Path from = Paths.get("src/test/webapp");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its entries, so each directory is copied (as an
			// empty directory) before the files in it; the first entry is src/test/webapp itself,
			// which relativizes to the empty path and maps onto own, hence REPLACE_EXISTING.
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, own.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path settings = own.resolve("WEB-INF/test/setting.properties");
		// Shipped settings first, then the tests' settings, then moreSettings: Properties.load
		// lets a later duplicate key overwrite an earlier one, so a jdbc.url in moreSettings wins
		// over both files. The merged text replaces the copied tests' file, not the one under src.
		Files.write(settings, (new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/setting.properties")),
				StandardCharsets.UTF_8) + "\n" + new String(Files.readAllBytes(settings), StandardCharsets.UTF_8) + "\n" + moreSettings)
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("gaia.setting", "file:" + settings);
		// the tests' rows, before the app starts
		Properties props = new Properties();
		// Read back from the merged file so the seed connection uses the same jdbc.* values the
		// app will get.
		try (Reader in = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) {
			props.load(in);
		}
		try (Connection conn = DriverManager.getConnection(props.getProperty("jdbc.url"), props.getProperty("jdbc.username"),
				props.getProperty("jdbc.password"));
				Reader sql = Files.newBufferedReader(Paths.get("src/test/data/seed.sql"), StandardCharsets.UTF_8)) {
			ScriptRunner runner = new ScriptRunner(conn);
			// The first failing statement throws, which aborts startup before Jetty starts; each
			// statement is committed as it runs and the script's output is not logged.
			runner.setStopOnError(true);
			runner.setAutoCommit(true);
			runner.setLogWriter(null);
			runner.runScript(sql);
		}
		server = new Server();
		// No port is set, so Jetty binds a free port when started; it is read back at the end of
		// this method.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		webapp = new WebAppContext();
		webapp.setContextPath("/");
		// A path is looked up in the shipped webapp first and then in the copy, so the copy
		// supplies files such as WEB-INF/test/setting.properties that the shipped webapp lacks.
		webapp.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"),
				Resource.newResource(own.toFile())));
		// Classes on the test classpath are loaded ahead of the webapp's own, so the Setting the
		// app stores is the same class the cast in setting() uses.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// getLocalPort reports the bound port only after start.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	protected static Setting setting() {
		// Null unless the app has put its Setting into the servlet context; call only after
		// startWebApp.
		return (Setting) webapp.getServletContext().getAttribute("app.setting");
	}

	/** rows of a query on the test database, each row as its column values */
	protected static List<Object[]> query(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(setting().getProperty("jdbc.url"),
				setting().getProperty("jdbc.username"), setting().getProperty("jdbc.password"));
				Statement st = conn.createStatement()) {
			List<Object[]> rows = new ArrayList<Object[]>();
			// execute returns false for updates and DDL, which yield an empty list instead of
			// rows.
			if (!st.execute(sql)) {
				return rows;
			}
			ResultSet rs = st.getResultSet();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					// JDBC columns are numbered from 1, the array from 0.
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
	}

	protected static Object scalar(String sql) throws Exception {
		List<Object[]> rows = query(sql);
		// Null both when the query returns no rows and when the first column of the first row is
		// SQL NULL.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** a browser-like client: keeps the cookies the server sets */
	public static class Client {
		/**
		 * Insertion order keeps the Cookie header in the order the cookies first arrived.
		 */
		final Map<String, String> cookies = new java.util.LinkedHashMap<String, String>();
		public String userAgent = "Mozilla/5.0";
		/**
		 * status, last and body describe only the most recent response and are overwritten by each
		 * send.
		 */
		public int status;
		public HttpURLConnection last;
		public byte[] body;

		public Client login(String account, String password) throws Exception {
			// Expects a JSON object with a boolean success member; whatever cookies this response
			// sets stay in the client for later calls.
			JsonObject r = json("POST", "/login", "account", account, "password", password);
			if (!r.get("success").getAsBoolean()) {
				throw new AssertionError("login failed: " + r);
			}
			return this;
		}

		public JsonObject json(String method, String path, String... params) throws Exception {
			String text = call(method, path, params);
			return JsonParser.parseString(text).getAsJsonObject();
		}

		public String call(String method, String path, String... params) throws Exception {
			StringBuilder query = new StringBuilder();
			// params alternate name and value, and a trailing name without a value is dropped; for
			// example ("a","1","q","x y") gives a=1&q=x+y.
			for (int i = 0; i + 1 < params.length; i += 2) {
				query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			boolean post = "POST".equals(method);
			// Only non-POST requests carry the query in the URL, joined with & when the path
			// already has one: GET /list?x=1 with ("p","2") becomes base + /list?x=1&p=2.
			String url = base + path + (!post && query.length() > 0 ? (path.contains("?") ? "&" : "?") + query : "");
			// POST sends the same encoded pairs as a form body instead.
			return send(url, method, post ? "application/x-www-form-urlencoded" : null,
					post ? query.toString().getBytes(StandardCharsets.UTF_8) : null);
		}

		public String send(String url, String method, String contentType, byte[] content) throws Exception {
			// Absolute URLs are used as given; anything else is put after base.
			HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
			// Redirects are not followed, so tests see the 3xx status and can read the Location
			// header from last.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", userAgent);
			if (!cookies.isEmpty()) {
				StringBuilder c = new StringBuilder();
				for (Map.Entry<String, String> e : cookies.entrySet()) {
					c.append(c.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
				}
				conn.setRequestProperty("Cookie", c.toString());
			}
			if (content != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.getOutputStream().write(content);
			}
			// getResponseCode sends the request and waits for the reply; status and headers are
			// read after it.
			status = conn.getResponseCode();
			last = conn;
			List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String sc : setCookies) {
					// Only the name=value part before the first ';' is kept; attributes such as
					// Path are dropped.
					String pair = sc.split(";", 2)[0];
					int eq = pair.indexOf('=');
					String value = pair.substring(eq + 1);
					// An empty value, or Max-Age=0 anywhere in the header (case-insensitive),
					// deletes the cookie, so "sid=; Max-Age=0" removes sid; any other value
					// replaces the stored one.
					if (value.isEmpty() || sc.toLowerCase().contains("max-age=0")) {
						cookies.remove(pair.substring(0, eq));
					} else {
						cookies.put(pair.substring(0, eq), value);
					}
				}
			}
			// For 4xx and 5xx statuses getInputStream throws, so the body comes from the error
			// stream, which may be null and then leaves the body empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
			body = out.toByteArray();
			// The raw bytes stay in body for binary responses; the returned text assumes UTF-8.
			return new String(body, StandardCharsets.UTF_8);
		}
	}
}
