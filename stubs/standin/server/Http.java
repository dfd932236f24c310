// Stand-in for the app's backend servers (not served here): the HTTP plumbing of BoardServer — a request
// (query, headers, JSON / form / multipart body, the caller's token), a response, a tiny path router and
// the error that handlers throw to answer with an HTTP status.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {
    private Http() {
    }

    /** Thrown by handlers: answered with its status and {"error": message}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static ApiException fail(int status, String message) {
        return new ApiException(status, message);
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers; // names in lower case
        final byte[] body;
        final Map<String, String> pathParams = new HashMap<>();

        Req(String method, String path, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = parseUrlEncoded(rawQuery);
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String query(String name) {
            return query.get(name);
        }

        /** A query parameter as an int; missing or blank gives the default, anything else non-numeric is a 400. */
        int queryInt(String name, int def) {
            String v = query.get(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw fail(400, name + " must be a number");
            }
        }

        long queryLong(String name, long def) {
            String v = query.get(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw fail(400, name + " must be a number");
            }
        }

        String param(String name) {
            return pathParams.get(name);
        }

        /** The token of "Authorization: CUSTOMER <token>", or null. */
        String token() {
            String auth = header("Authorization");
            if (auth == null) {
                return null;
            }
            String[] words = auth.trim().split("\\s+");
            String t = words[words.length - 1];
            return t.isEmpty() || "null".equals(t) || "CUSTOMER".equals(t) ? null : t;
        }

        /** The body read as JSON whatever the Content-Type says (the app sends JSON under a form type too). */
        JsonElement json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return JsonNull.INSTANCE;
            }
            try {
                JsonReader reader = new JsonReader(new StringReader(text));
                reader.setLenient(true);
                return JsonParser.parseReader(reader);
            } catch (RuntimeException e) {
                throw fail(400, "body is not JSON");
            }
        }

        /** The body as a JSON object; an empty body gives an empty object, anything else is a 400. */
        JsonObject jsonObject() {
            JsonElement e = json();
            if (e.isJsonNull()) {
                return new JsonObject();
            }
            if (!e.isJsonObject()) {
                throw fail(400, "a JSON object is expected");
            }
            return e.getAsJsonObject();
        }

        Map<String, String> form() {
            return parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }

        /**
         * The parts of a multipart body. The boundary comes from the Content-Type, or from the body's first
         * line when a client overwrote that header.
         */
        List<Part> parts() {
            String boundary = null;
            String type = header("Content-Type");
            if (type != null) {
                for (String p : type.split(";")) {
                    p = p.trim();
                    if (p.startsWith("boundary=")) {
                        boundary = p.substring(9).replace("\"", "");
                    }
                }
            }
            if (boundary == null) {
                int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (body.length > 2 && body[0] == '-' && body[1] == '-' && eol > 2) {
                    boundary = new String(body, 2, eol - 2, StandardCharsets.ISO_8859_1);
                } else {
                    throw fail(400, "a multipart body is expected");
                }
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break; // closing delimiter
                }
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, headerEnd, start);
                if (headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2; // CRLF before the next delimiter
                byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = null;
                String fileName = null;
                String contentType = null;
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = attribute(line, "name");
                        fileName = attribute(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        contentType = line.substring(13).trim();
                    }
                }
                parts.add(new Part(name, fileName, contentType, data));
                pos = next;
            }
            return parts;
        }
    }

    static final class Res {
        final int status;
        final String contentType;
        final byte[] body;

        Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Res json(JsonElement e) {
            return json(200, e);
        }

        static Res json(int status, JsonElement e) {
            return new Res(status, "application/json; charset=utf-8",
                    Json.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Res handle(Req req);
    }

    /** Routes by method and path; "{name}" in a pattern matches one path segment. */
    static final class Router {
        private final List<String[]> patterns = new ArrayList<>();
        private final List<String> methods = new ArrayList<>();
        private final List<Handler> handlers = new ArrayList<>();

        void add(String method, String pattern, Handler handler) {
            methods.add(method);
            patterns.add(split(pattern));
            handlers.add(handler);
        }

        Res dispatch(Req req) {
            String[] segments = split(req.path);
            boolean pathKnown = false;
            for (int i = 0; i < handlers.size(); i++) {
                Map<String, String> params = match(patterns.get(i), segments);
                if (params == null) {
                    continue;
                }
                pathKnown = true;
                if (methods.get(i).equals(req.method)) {
                    req.pathParams.putAll(params);
                    return handlers.get(i).handle(req);
                }
            }
            throw pathKnown ? fail(405, "method not allowed") : fail(404, "no such endpoint: " + req.path);
        }

        private static Map<String, String> match(String[] pattern, String[] segments) {
            if (pattern.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                } else if (!pattern[i].equals(segments[i])) {
                    return null;
                }
            }
            return params;
        }

        private static String[] split(String path) {
            List<String> out = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
            return out.toArray(new String[0]);
        }
    }

    static Map<String, String> parseUrlEncoded(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String attribute(String header, String name) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
