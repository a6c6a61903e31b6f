// A small working replacement of the launcher's content server, for running and testing the app.
// Run: java stubs/server/ContentServer.java [port] [dataDir]  (defaults: 8086, stubs/server/data or the data folder next to this file).
// Serves on 127.0.0.1 what the app parses, from the files in its data folder; counts, feedback and uploads are kept in memory.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
	static final int PAGE = 4;
	static Path data;
	static String base;
	static final Map<String, int[]> counts = new HashMap<>(); // theme id -> {like, download}
	static final Map<String, List<Object>> feedback = new HashMap<>(); // devmodel -> sent feedback
	static final Map<String, Object> uploads = new HashMap<>(); // "info" / "device" -> last form

	public static void main(String[] a) throws Exception {
		int port = a.length > 0 ? Integer.parseInt(a[0]) : 8086;
		data = Paths.get(a.length > 1 ? a[1] : "stubs/server/data");
		if (a.length < 2 && !Files.isDirectory(data))
			data = Paths.get(ContentServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("data");
		data = data.toAbsolutePath().normalize();
		base = "http://localhost:" + port;
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", ContentServer::handle); // one dispatcher thread: no locking needed
		s.start();
		System.out.println("content server on " + base + " from " + data);
	}

	static void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath();
		Map<String, String> q = form(x.getRequestURI().getRawQuery());
		int code = 200;
		try {
			if (p.equals("/theme/list")) {
				List<Object> l = new ArrayList<>();
				for (String id : page(list("themes"), q)) l.add(theme(id));
				json(x, map("data", js(map("data", l))));
			} else if (p.startsWith("/theme/file/") && p.endsWith(".theme") && list("themes").contains(p.substring(12, p.length() - 6))) {
				send(x, 200, "application/zip", zip(data.resolve("themes/" + p.substring(12, p.length() - 6))));
			} else if (p.equals("/theme/stat") && list("themes").contains(q.get("theme_id"))) {
				int[] c = count(q.get("theme_id"));
				c["like".equals(q.get("type")) ? 0 : 1]++;
				json(x, map("message", "OK", "data", js(map("data", map("like", c[0], "download", c[1])))));
			} else if (p.equals("/theme/check")) {
				String v = "0";
				for (String id : list("themes")) {
					String t = (String) info(id).get("version");
					if (newer(t, v)) v = t;
				}
				json(x, map("data", map("latestVersion", v)));
			} else if (p.equals("/wallpaper/category")) {
				List<Object> l = new ArrayList<>();
				for (String c : page(list("wallpapers"), q)) {
					List<String> f = list("wallpapers/" + c);
					l.add(map("category_id", c, "picture", base + "/img/wallpapers/" + c + "/" + f.get(0), "amount", "" + f.size(),
							"category_name_en", c.substring(0, 1).toUpperCase() + c.substring(1)));
				}
				json(x, map("data", js(map("data", l))));
			} else if (p.equals("/wallpaper/list") && list("wallpapers").contains(q.get("category_id"))) {
				String c = q.get("category_id");
				List<Object> l = new ArrayList<>();
				for (String f : page(list("wallpapers/" + c), q)) {
					String u = base + "/img/wallpapers/" + c + "/" + f;
					l.add(map("imageid", c + "_" + f.replace(".png", ""), "url", u, "url_small", u));
				}
				json(x, map("data", js(map("data", l))));
			} else if (p.startsWith("/img/") && data.resolve(p.substring(5)).normalize().startsWith(data) && Files.isRegularFile(data.resolve(p.substring(5)))) {
				send(x, 200, "image/png", Files.readAllBytes(data.resolve(p.substring(5))));
			} else if (p.equals("/feedback")) {
				feedback.computeIfAbsent(q.get("devmodel"), k -> new ArrayList<>())
						.add(map("status", 0, "feedback_content", q.get("content"), "reply_content", ""));
				json(x, map("data", js(map("message", "OK"))));
			} else if (p.equals("/feedback/history")) {
				List<Object> l = new ArrayList<>((List<?>) ((Map<?, ?>) parse(read("feedback.json"))).get("data"));
				l.addAll(feedback.getOrDefault(q.get("devmodel"), List.of()));
				json(x, map("data", l));
			} else if (p.equals("/upload/info") || p.equals("/upload/device")) {
				uploads.put(p.substring(8), form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				json(x, map("message", "OK"));
			} else if (p.equals("/upload/last")) {
				json(x, uploads.getOrDefault(q.get("kind"), map()));
			} else if (p.equals("/promote")) {
				Map<?, ?> m = (Map<?, ?>) parse(read("promote.json"));
				for (Object o : (List<?>) m.get("data")) {
					@SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) o;
					e.put("icon", base + "/img/" + e.get("icon"));
				}
				json(x, map("data", m));
			} else if (p.equals("/web")) {
				html(x, "<h1>Tips</h1><p>Device: " + esc(q.get("device")) + "</p><p><a href=\"/web/page2\">More tips</a></p>");
			} else if (p.equals("/web/page2")) {
				html(x, "<h1>More tips</h1><p>Long press an icon to arrange the home screen.</p>");
			} else if (p.equals("/weather") && weather(q.get("city")) != null) {
				json(x, weather(q.get("city")));
			} else if (p.equals("/adsource")) {
				json(x, map("data", map("source", "Admob")));
			} else {
				code = 404;
				send(x, 404, "application/json", js(map("error", p.equals("/weather") ? "unknown city" : "not found")).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			send(x, 500, "application/json", js(map("error", "" + e)).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
	}

	static Map<?, ?> info(String id) throws IOException {
		return (Map<?, ?>) parse(read("themes/" + id + "/info.json"));
	}

	/** The like and download counts, starting from those in info.json. */
	static int[] count(String id) throws IOException {
		Map<?, ?> i = info(id);
		return counts.computeIfAbsent(id, k -> new int[] { ((Number) i.get("like")).intValue(), ((Number) i.get("download")).intValue() });
	}

	static Map<String, Object> theme(String id) throws IOException {
		Map<?, ?> i = info(id);
		int[] c = count(id);
		String img = base + "/img/themes/" + id + "/";
		return map("theme_id", id, "name", i.get("name"), "banner", img + "preview.png", "describe", i.get("describe"),
				"theme", base + "/theme/file/" + id + ".theme", "show", img + "screenshot_1.png", "size", i.get("size"),
				"version", i.get("version"), "like", c[0], "download", c[1],
				"breviary", List.of(img + "screenshot_1.png", img + "screenshot_2.png"));
	}

	/** The theme folder without info.json (the list's record): theme.json and the PNGs. */
	static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (String f : list(data.relativize(dir).toString())) {
				if (f.equals("info.json")) continue;
				z.putNextEntry(new ZipEntry(f));
				z.write(Files.readAllBytes(dir.resolve(f)));
				z.closeEntry();
			}
		}
		return b.toByteArray();
	}

	static Object weather(String city) throws IOException {
		for (Object o : (List<?>) parse(read("weather.json")))
			if (((Map<?, ?>) o).get("city").toString().equalsIgnoreCase(city)) return o;
		return null;
	}

	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) return d > 0;
		}
		return false;
	}

	static List<String> list(String dir) throws IOException {
		try (var s = Files.list(data.resolve(dir))) {
			return s.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	static List<String> page(List<String> l, Map<String, String> q) {
		int p = Integer.parseInt(q.getOrDefault("page", "1"));
		return l.subList(Math.min(l.size(), (p - 1) * PAGE), Math.min(l.size(), p * PAGE));
	}

	static String read(String f) throws IOException {
		return Files.readString(data.resolve(f));
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return m;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;");
	}

	static void json(HttpExchange x, Object o) throws IOException {
		send(x, 200, "application/json; charset=utf-8", js(o).getBytes(StandardCharsets.UTF_8));
	}

	static void html(HttpExchange x, String body) throws IOException {
		send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/** JSON text of maps, lists, strings, numbers, booleans and null. */
	static String js(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(js(e.getKey())).append(':').append(js(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object v : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(js(v));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String)) return String.valueOf(o);
		for (char c : ((String) o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + b + "\"";
	}

	// A tiny JSON reader for the data files (single dispatcher thread, so static state is fine).
	static String src;
	static int pos;

	static Object parse(String s) {
		src = s;
		pos = 0;
		return value();
	}

	static char next() {
		while (Character.isWhitespace(src.charAt(pos))) pos++;
		return src.charAt(pos);
	}

	static Object value() {
		char c = next();
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			pos++;
			boolean more = next() != (c == '{' ? '}' : ']');
			if (!more) pos++;
			while (more) {
				if (c == '{') {
					String k = (String) value();
					next();
					pos++; // ':'
					m.put(k, value());
				} else l.add(value());
				more = next() == ',';
				pos++; // ',' or the closing bracket
			}
			return c == '{' ? m : l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			while ((c = src.charAt(++pos)) != '"') {
				if (c == '\\') {
					c = src.charAt(++pos);
					if (c == 'u') {
						c = (char) Integer.parseInt(src.substring(pos + 1, pos + 5), 16);
						pos += 4;
					} else if (c == 'n') c = '\n';
					else if (c == 't') c = '\t';
				}
				b.append(c);
			}
			pos++;
			return b.toString();
		}
		int st = pos;
		while (pos < src.length() && "+-.0123456789eEtrufalsn".indexOf(src.charAt(pos)) >= 0) pos++;
		String t = src.substring(st, pos);
		return t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : t.equals("null") ? null
				: t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
	}
}
