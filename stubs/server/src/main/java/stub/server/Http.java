// Stand-in for the app's server: reads a request (query, form body, multipart) and writes JSON or byte replies.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

final class Http {

	private Http() {
	}

	/** One uploaded part of a multipart body. */
	static final class Part {
		String name;
		String filename;
		String contentType;
		byte[] data;
	}

	/** A refused request: HTTP status, an error code and a message, sent as {"success":false,...}. */
	static final class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/**
	 * One request. Routing uses the path only: a proxy request line "GET http://203.0.113.10/x HTTP/1.1"
	 * and "GET /x" with any Host reach the same handler.
	 */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final String scheme;
		final String host;
		final Map<String, String> params = new HashMap<>();
		final Map<String, Part> parts = new HashMap<>();

		Req(HttpExchange ex, String scheme) throws IOException {
			this.ex = ex;
			this.scheme = scheme;
			URI uri = ex.getRequestURI();
			method = ex.getRequestMethod().toUpperCase();
			String p = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
			String h = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (h == null || h.isEmpty()) {
				h = "localhost";
			}
			host = h.replaceFirst(":\\d+$", "");
			putForm(uri.getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			if (type.toLowerCase().startsWith("multipart/form-data")) {
				readMultipart(body, type);
			} else if (body.length > 0) {
				putForm(new String(body, StandardCharsets.UTF_8));
			}
		}

		String p(String name) {
			return params.get(name);
		}

		/** scheme://host of this request, to build absolute URLs that come back to this server. */
		String base() {
			return scheme + "://" + host;
		}

		private void putForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(decode(k), decode(v));
			}
		}

		private void readMultipart(byte[] body, String type) {
			String boundary = null;
			for (String piece : type.split(";")) {
				piece = piece.trim();
				if (piece.toLowerCase().startsWith("boundary=")) {
					boundary = piece.substring(9).replace("\"", "");
				}
			}
			if (boundary == null) {
				throw new Fail(400, "bad_multipart", "multipart body without boundary");
			}
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2; // CRLF after the delimiter
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delim, start);
				if (headEnd < 0 || next < 0) {
					break;
				}
				Part part = new Part();
				for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-disposition:")) {
						part.name = attr(line, "name");
						part.filename = attr(line, "filename");
					} else if (lower.startsWith("content-type:")) {
						part.contentType = line.substring(13).trim();
					}
				}
				int dataEnd = next - 2; // CRLF before the next delimiter
				part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
				if (part.name != null) {
					if (part.filename == null) {
						params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
					} else {
						parts.put(part.name, part);
					}
				}
				pos = next;
			}
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String attr(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Builds a JSON object from key/value pairs; values are String, Number, Boolean, JsonElement or null. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			JsonElement e;
			if (v == null) {
				e = JsonNull.INSTANCE;
			} else if (v instanceof JsonElement) {
				e = (JsonElement) v;
			} else if (v instanceof Number) {
				e = new JsonPrimitive((Number) v);
			} else if (v instanceof Boolean) {
				e = new JsonPrimitive((Boolean) v);
			} else {
				e = new JsonPrimitive(v.toString());
			}
			o.add((String) kv[i], e);
		}
		return o;
	}
}
