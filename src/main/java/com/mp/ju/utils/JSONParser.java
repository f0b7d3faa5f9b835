/*
 * Sends one HTTP request per makeHttpRequest call and returns the reply body parsed as a
 * JSONObject, or null on any failure. Before sending, it percent-escapes the URL's unsafe bytes
 * and attaches the stored cookie. For POST, the parameters go out as a UTF-8 form body. After the
 * reply arrives, its Set-Cookie headers are merged into the stored cookie under a class-wide lock,
 * so parsers on different threads don't overwrite each other's cookies. readAll is also used by
 * ImageLoader to read whole streams.
 */
package com.mp.ju.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends a GET or POST request and parses the reply as JSON. The session cookie is kept in the
 * private file cookie.txt as a raw Cookie header value ("name=value; name2=value2"), the form the
 * upload code reads back.
 */
public class JSONParser {

	/**
	 * Used only to open the app-private cookie file.
	 */
	private Context context;

	public JSONParser(Context context) {
		this.context = context;
	}

	/**
	 * 返回服务器的JSON，任何失败都返回null
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(escape(url)).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			// method is compared with "POST" exactly, so any other value, such as "GET", sends no
			// body and ignores params.
			con.setRequestMethod(method);
			con.setRequestProperty("Cookie", readCookie());
			if (method.equals("POST")) {
				StringBuilder body = new StringBuilder();
				// Each name and value is URL-encoded as UTF-8 and joined with &; a null value is
				// sent empty, so (q, null) and (page, 2) become q=&page=2.
				for (NameValuePair pair : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
				// setDoOutput must come before getOutputStream, and the body must be written
				// before getInputStream sends the request.
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = con.getOutputStream();
				os.write(body.toString().getBytes("UTF-8"));
				os.close();
			}
			// getInputStream throws on an HTTP error status, so such replies go to the catch and
			// return null without saving their cookies.
			InputStream is = con.getInputStream();
			// Cookies are saved before the body is parsed, so a session cookie is kept even when
			// the reply is not valid JSON.
			saveCookie(con.getHeaderFields());
			String json = new String(readAll(is), "UTF-8");
			con.disconnect();
			// trim drops whitespace around the JSON; a reply that is a JSON array rather than an
			// object throws and gives null.
			return new JSONObject(json.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 地址里直接拼入的文字（空格、中文、#、+等）按UTF-8转义; no URL that the app builds uses # or +
	 * on purpose. A %XX already there stays: the screens encode typed text with Uri.encode.
	 */
	private String escape(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			// b & 0xff turns the signed byte into 0..255, so every byte of a multi-byte UTF-8
			// character (each at least 0x80) is escaped on its own; a space becomes %20.
			int c = b & 0xff;
			if (c <= ' ' || c >= 0x7f || c == '"' || c == '<' || c == '>' || c == '#'
					|| c == '+') {
				// %% writes a literal %, then %02X writes two upper-case hex digits.
				sb.append(String.format("%%%02X", c));
			} else {
				// % itself is passed through, so an existing %XX stays as it is rather than
				// becoming %25XX.
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private String readCookie() {
		try {
			// A missing file, as before any log-in, lands in the catch and sends an empty Cookie
			// header.
			return new String(readAll(context.openFileInput("cookie.txt")), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Merges the reply's Set-Cookie pairs into cookie.txt. A cookie set to "" or "deleted" (how
	 * the server clears one) is dropped.
	 */
	private void saveCookie(Map<String, List<String>> headers) throws Exception {
		// Header names are matched case-insensitively; the null key that holds the status line
		// never matches.
		List<String> sets = new ArrayList<String>();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				sets.addAll(header.getValue());
			}
		}
		// A reply without cookies leaves the file untouched.
		if (sets.isEmpty()) {
			return;
		}
		// The read, merge and write happen under one lock, so two replies handled on different
		// threads can't drop each other's cookies.
		synchronized (JSONParser.class) {
			// LinkedHashMap keeps the stored order and appends new names, so existing cookies keep
			// their place.
			Map<String, String> cookies = new LinkedHashMap<String, String>();
			// An empty stored cookie splits into one empty string, which putCookie ignores.
			for (String pair : readCookie().split("; ")) {
				putCookie(cookies, pair);
			}
			for (String set : sets) {
				// Only the name=value part before the first ; is kept; attributes such as Path or
				// Expires are dropped.
				putCookie(cookies, set.split(";")[0].trim());
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getKey()).append('=').append(c.getValue());
			}
			FileOutputStream out = context.openFileOutput("cookie.txt", Context.MODE_PRIVATE);
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		}
	}

	private void putCookie(Map<String, String> cookies, String pair) {
		int i = pair.indexOf('=');
		// Pieces with no = or an empty name (= at index 0) are ignored.
		if (i <= 0) {
			return;
		}
		// The value is everything after the first =, so "a=b=c" stores the name a with the value
		// "b=c".
		String value = pair.substring(i + 1);
		if (value.equals("") || value.equals("deleted")) {
			cookies.remove(pair.substring(0, i));
		} else {
			cookies.put(pair.substring(0, i), value);
		}
	}

	/** The whole stream, which is then closed; ImageLoader reads its pictures with it too. */
	static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len;
		// Reads 1 KB chunks until read returns -1 at end of stream.
		while ((len = is.read(buff)) != -1) {
			bos.write(buff, 0, len);
		}
		// Closing here means callers must not read the stream again.
		is.close();
		return bos.toByteArray();
	}
}
