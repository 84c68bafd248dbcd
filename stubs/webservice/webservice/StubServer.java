/*
 * Stand-in for the club's web service (api.fitness.example, stepsvc.example, fitness-api.example,
 * fitness.example, api.service.example, logs.example), which can't be reached here; it also answers the
 * WebView hosts with a one-line page. One HTTPS server on <stub.ip>:443 (every host name is mapped to
 * that address by the test JVM's hosts file) with one in-memory store behind every host and path prefix.
 * The store starts from stubs/webservice/data.properties (-Dstub.data=...): accounts and health contents.
 * Operations and reply shapes follow the app's callers (shared api-contract.md §0, §7).
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final String[] PREFIXES = { "/fitness/services/WebService/", "/fitness/services/WebServiceForNhi21/", "/services/WebService/" };
	private static final String[] INPUT = { "weight", "bodyfat", "smoking", "memo", "weightCtrl", "healthy", "exercise", "dental", "smile", "alcohol" };
	private static final String[] DISP = { null, "weightCtrl", "exercise", "smile", "healthy", "dental", "alcohol" };
	private static final String[] INTS = { "alcoholPt", "exercisePt", "mealPt", "dentalPt", "smokingPt", "totalStepExp", "ownPoint" };
	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

	private static HttpsServer server;
	/** accountId → (key → value); the health contents; the request log. Guarded by StubServer.class. */
	private static final Map<String, TreeMap<String, String>> accounts = new TreeMap<>();
	private static final List<Map<String, String>> contents = new ArrayList<>();
	private static final List<String> log = new ArrayList<>();
	/** When not 0, every web-service call is answered with this HTTP status and an empty body (a server in trouble); reset() clears it. */
	public static volatile int failWith;

	/** Starts the server once per JVM and loads the data file. */
	public static synchronized void startOnce() {
		if (server != null) {
			return;
		}
		try {
			reset();
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-webservice");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", StubServer::handle);
			s.start();
			server = s;
		} catch (Exception e) {
			throw new IllegalStateException("web-service stand-in did not start", e);
		}
	}

	/** The store back to the data file's state; the request log cleared. */
	public static synchronized void reset() {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(System.getProperty("stub.data", "stubs/webservice/data.properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		accounts.clear();
		contents.clear();
		log.clear();
		failWith = 0;
		Map<String, Map<String, String>> items = new TreeMap<>();
		for (String name : p.stringPropertyNames()) {
			String[] k = name.split("\\.", 3); // account.<id>.<key> or content.<n>.<tag>
			if (k.length == 3) {
				(k[0].equals("account") ? accounts.computeIfAbsent(k[1], x -> new TreeMap<>()) : items.computeIfAbsent(k[1], x -> new TreeMap<>()))
						.put(k[2], p.getProperty(name));
			}
		}
		contents.addAll(items.values());
	}

	/** "host/path?rawquery" of each request (then " " and the form body of a POST), oldest first. */
	public static synchronized List<String> requests() {
		return new ArrayList<>(log);
	}

	public static synchronized String stored(String accountId, String key) {
		Map<String, String> a = accounts.get(accountId);
		return a == null ? null : a.get(key);
	}

	public static synchronized List<String> keys(String accountId, String prefix) {
		List<String> l = new ArrayList<>();
		Map<String, String> a = accounts.get(accountId);
		if (a != null) {
			for (String k : a.keySet()) {
				if (k.startsWith(prefix)) {
					l.add(k);
				}
			}
		}
		return l;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); // a POST's form body
		String body = null;
		String type = "text/xml; charset=UTF-8";
		synchronized (StubServer.class) {
			log.add(host + path + (query == null ? "" : "?" + query) + (form.isEmpty() ? "" : " " + form));
			for (String prefix : PREFIXES) {
				if (path.startsWith(prefix)) {
					String op = path.substring(prefix.length());
					// a server in trouble (failWith) stores nothing
					body = failWith != 0 ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + op + "Response>\n<return>\n" + answer(op, parse(form.isEmpty() ? query : form)) + "</return>\n</" + op + "Response>\n";
				}
			}
		}
		if (body != null && failWith != 0) {
			ex.sendResponseHeaders(failWith, -1);
			ex.close();
			return;
		}
		if (body == null) {
			body = "<html><body><p>" + host + path + "</p></body></html>\n";
			type = "text/html; charset=UTF-8";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** Form-style query parsing; repeated names keep their order; accountid is accountId. */
	private static Map<String, List<String>> parse(String query) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			String name = decode(i < 0 ? pair : pair.substring(0, i));
			m.computeIfAbsent(name.equals("accountid") ? "accountId" : name, x -> new ArrayList<>()).add(i < 0 ? "" : decode(pair.substring(i + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String first(Map<String, List<String>> q, String name) {
		List<String> l = q.get(name);
		return l == null ? null : l.get(0);
	}

	private static String leaf(String tag, String value) {
		return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("[\r\n]+", " ") + "</" + tag + ">\n";
	}

	private static String status(String cd) {
		return leaf("statusCd", cd);
	}

	/** The date of the year/month/day params, or null when they don't make one. */
	private static LocalDate date(Map<String, List<String>> q) {
		try {
			return LocalDate.of(Integer.parseInt(first(q, "year")), Integer.parseInt(first(q, "month")), Integer.parseInt(first(q, "day")));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean isInt(String s) {
		return s != null && s.matches("\\d{1,9}");
	}

	/** The leaves of the reply to op, statusCd first. */
	private static String answer(String op, Map<String, List<String>> q) {
		StringBuilder sb = new StringBuilder();
		String id = first(q, "accountId");
		TreeMap<String, String> a = id == null ? null : accounts.get(id);
		if (op.equals("userAuthentication")) {
			for (Map.Entry<String, TreeMap<String, String>> e : accounts.entrySet()) {
				if (first(q, "loginId") != null && first(q, "loginId").equals(e.getValue().get("loginId")) && String.valueOf(first(q, "password")).equals(e.getValue().get("password"))) {
					return status("0") + leaf("accountId", e.getKey());
				}
			}
			return status("201");
		}
		if (op.equals("getHealthContents")) {
			sb.append(status("0"));
			for (Map<String, String> c : contents) {
				sb.append("<healthContents>\n");
				for (String tag : new String[] { "link", "pubDate", "siteName", "title" }) {
					sb.append(c.containsKey(tag) ? leaf(tag, c.get(tag)) : ""); // a tag the data file leaves out is left out
				}
				sb.append("</healthContents>\n");
			}
			return sb.toString();
		}
		if (op.equals("logWriteApi")) {
			return status("0");
		}
		if (a == null) {
			return status("201");
		}
		LocalDate d = date(q);
		switch (op) {
		case "updateAccount": {
			String login = first(q, "loginId");
			String pw = first(q, "password");
			if (login == null || login.isEmpty() || pw == null || pw.isEmpty()) {
				return status("202");
			}
			for (Map.Entry<String, TreeMap<String, String>> e : accounts.entrySet()) {
				if (!e.getKey().equals(id) && login.equals(e.getValue().get("loginId"))) {
					return status("202");
				}
			}
			a.put("loginId", login);
			a.put("password", pw);
			return status("0");
		}
		case "getCharacterData":
			sb.append(status("0"));
			for (String k : INTS) {
				sb.append(leaf(k, a.getOrDefault(k, "0")));
			}
			return sb.append(leaf("periodId", a.getOrDefault("periodId", ""))).append(leaf("remainedWeight", a.getOrDefault("remainedWeight", ""))).toString();
		case "regiStepWidth": {
			String w = first(q, "stepWidth");
			if (w == null || !w.matches("\\d{1,3}")) {
				return status("102");
			}
			a.put("stepWidth", String.valueOf(Integer.parseInt(w)));
			return status("0");
		}
		case "getStepWidth":
			return status("0") + (a.containsKey("stepWidth") ? leaf("stepWidth", a.get("stepWidth")) : "");
		case "regiSteps": {
			String steps = first(q, "steps");
			if (d == null || !isInt(steps)) {
				return status("202");
			}
			a.put("steps/" + d.format(YMD), String.valueOf(Integer.parseInt(steps)));
			if (first(q, "autoFlg") != null) {
				a.put("autoFlg/" + d.format(YMD), first(q, "autoFlg"));
			}
			return status("0");
		}
		case "getStepsRecord":
			if (d == null) {
				return status("202");
			}
			sb.append(status("0"));
			for (int n = 1; n <= 7; n++) {
				sb.append(leaf("steps" + n, a.getOrDefault("steps/" + d.minusDays(n - 1).format(YMD), "")));
			}
			return sb.toString();
		case "regiInputData":
			if (d == null) {
				return status("202");
			}
			a.keySet().removeIf(k -> k.startsWith("input/" + d.format(YMD) + "/"));
			for (String k : INPUT) {
				if (first(q, k) != null) {
					a.put("input/" + d.format(YMD) + "/" + k, first(q, k));
				}
			}
			return status("0");
		case "getInputData":
			if (d == null) {
				return status("202");
			}
			boolean found = false;
			for (String k : INPUT) {
				String v = a.get("input/" + d.format(YMD) + "/" + k);
				found |= v != null;
				if (v != null) {
					sb.append(leaf(k, v));
				}
			}
			return found ? status("0") + sb : status("199");
		case "getInputHistory": {
			YearMonth ym;
			int flg;
			try {
				ym = YearMonth.of(Integer.parseInt(first(q, "year")), Integer.parseInt(first(q, "month")));
				flg = Integer.parseInt(first(q, "dispFlg"));
				if (flg < 1 || flg > 6) {
					return status("202");
				}
			} catch (RuntimeException e) {
				return status("202");
			}
			sb.append(status("0"));
			for (int day = 1; day <= ym.lengthOfMonth(); day++) {
				String v = a.getOrDefault("input/" + ym.atDay(day).format(YMD) + "/" + DISP[flg], "");
				sb.append(leaf(String.format("inputItem%02d", day), v.matches("[012]") ? v : ""));
			}
			return sb.toString();
		}
		case "regiHeartRate": {
			List<String> mm = q.getOrDefault("monitorMode", List.of()), ts = q.getOrDefault("hrTimeStamp", List.of()),
					hr = q.getOrDefault("heartRate", List.of()), rr = q.getOrDefault("rrInterval", List.of());
			for (int i = 0; i < ts.size() && i < mm.size() && i < hr.size() && i < rr.size(); i++) {
				a.put("hr/" + ts.get(i), mm.get(i) + "," + hr.get(i) + "," + rr.get(i));
			}
			return status("0");
		}
		default:
			return status("101");
		}
	}
}
