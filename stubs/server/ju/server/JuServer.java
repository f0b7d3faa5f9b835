// Stand-in for the app's backend (a Discuz-style PHP forum with the app's own JSON calls, which
// can't be had): an HTTP server on a free loopback port, on the JDK's com.sun.net.httpserver only.
// It also answers proxy-form requests ("GET http://appconfig.example/appconfig.php?... HTTP/1.1"),
// so the JVM's http.proxyHost/http.proxyPort can point the app's config host at it.
package ju.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves every path through one handler, which merges query and urlencoded body parameters (upload
 * mods keep their body raw), takes the sid cookie and calls Api.route while holding the Model's
 * lock, so requests read and change the model one at a time. A route that throws answers with
 * result and success set to "0". A map result is sent as ASCII-only JSON under "data", with
 * success and aid copied to the top level; a Raw result is sent as given. Every reply has status
 * 200. start loads data.txt before it listens, so no request can reach an empty model; png gives
 * generated placeholder images.
 */
public final class JuServer {
	private final HttpServer http;
	private final Model model = new Model();
	private final Api api;

	private JuServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api = new Api(model, base());
		http.createContext("/", this::handle);
	}

	/** Loads data.txt and starts listening on a free loopback port. */
	public static JuServer start() throws IOException {
		JuServer s = new JuServer();
		InputStream in = JuServer.class.getResourceAsStream("data.txt");
		if (in == null) in = new FileInputStream("stubs/server/ju/server/data.txt");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			s.model.load(r);
		}
		s.http.start();
		return s;
	}

	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public Model model() {
		return model;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start().base());
	}

	private void handle(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes(), out;
		URI uri = x.getRequestURI();
		String path = uri.getRawPath() == null ? "" : decode(uri.getRawPath()).replaceFirst("^/+", ""), type;
		Map<String, String> p = new HashMap<>();
		form(p, uri.getRawQuery());
		String mod = p.getOrDefault("mod", "");
		if (!mod.startsWith("uploadphoto_android") && !mod.startsWith("uploadandroid"))
			form(p, new String(body, StandardCharsets.ISO_8859_1));
		String sid = null;
		for (String c : x.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
			for (String kv : c.split(";"))
				if (kv.trim().startsWith("sid=")) sid = kv.trim().substring(4);
		Api.Req q = new Api.Req(path, x.getRequestMethod().equals("POST"), p, body, sid, model);
		Object r;
		synchronized (model) {
			try {
				r = api.route(q);
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = Api.o("result", "0", "success", "0");
			}
		}
		if (r instanceof Api.Raw) {
			out = ((Api.Raw) r).bytes();
			type = ((Api.Raw) r).type();
		} else {
			Map<?, ?> data = (Map<?, ?>) r;
			Map<String, Object> top = new LinkedHashMap<>();
			// the few keys the app reads at the top level: success (replies, edits) and aid (uploads)
			for (String k : new String[] { "success", "aid" })
				if (data.containsKey(k)) top.put(k, data.get(k));
			top.put("data", data);
			StringBuilder b = new StringBuilder();
			json(b, top);
			out = b.toString().getBytes(StandardCharsets.US_ASCII);
			type = "application/json; charset=utf-8";
		}
		x.getResponseHeaders().set("Content-Type", type);
		if (q.setCookie != null) x.getResponseHeaders().set("Set-Cookie", q.setCookie);
		x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	/** Adds the pairs of an urlencoded text; a later non-empty value wins. */
	static void form(Map<String, String> p, String s) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int e = pair.indexOf('=');
			String k = decode(e < 0 ? pair : pair.substring(0, e)), v = e < 0 ? "" : decode(pair.substring(e + 1));
			if (!v.isEmpty() || !p.containsKey(k)) p.put(k, v);
		}
	}

	/** Lenient percent-decoding to UTF-8: a stray '%' stays, raw (unencoded) bytes and text pass through. */
	static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 256) b.write(c == '+' ? ' ' : c);
			else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** JSON with every scalar as a string and everything outside printable ASCII as \\uXXXX. */
	static void json(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (b.charAt(b.length() - 1) != '{') b.append(',');
				json(b, e.getKey());
				b.append(':');
				json(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			for (Object e : (Collection<?>) v) {
				if (b.charAt(b.length() - 1) != '[') b.append(',');
				json(b, e);
			}
			b.append(']');
		} else {
			b.append('"');
			for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	/** A plain 64x64 PNG in one colour picked from the name: the placeholder for every missing image. */
	static byte[] png(String name) {
		int rgb = 0x808080 | name.hashCode() & 0x7f7f7f, w = 64;
		byte[] raw = new byte[w * (1 + w * 3)];
		for (int i = 0; i < raw.length; i++) {
			int col = i % (1 + w * 3);
			raw[i] = col == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((col - 1) % 3)));
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] z = new byte[raw.length + 64];
		z = java.util.Arrays.copyOf(z, d.deflate(z));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(o, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
		chunk(o, "IDAT", z);
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int4(o, data.length);
		o.writeBytes(t);
		o.writeBytes(data);
		int4(o, (int) crc.getValue());
	}

	private static void int4(ByteArrayOutputStream o, int v) {
		for (int s = 24; s >= 0; s -= 8) o.write(v >> s);
	}
}
