// Stand-in for the app's backend servers (not served here): JSON helpers of BoardServer — the Gson used for
// answers, the seed files read through the class loader, and null-tolerant field readers.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class Json {
    private Json() {
    }

    /** Nulls are written: the app's card parser needs keys such as "title" present even when null. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Reads a seed file that sits next to this class (stubs/standin/server/NAME on the class path). */
    static JsonObject seed(String name) {
        InputStream in = Json.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("seed file not on the class path: standin/server/" + name);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed file " + name, e);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A trimmed string, or null when missing or blank. */
    static String text(JsonObject o, String key) {
        String s = str(o, key);
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    static int integer(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            throw Http.fail(400, key + " must be a number");
        }
    }

    static double number(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (RuntimeException ex) {
            throw Http.fail(400, key + " must be a number");
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject object(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    static JsonObject success() {
        return object("success", true);
    }

    /** The items of a list from offset, at most limit of them. */
    static JsonArray page(java.util.List<? extends JsonElement> all, int offset, int limit) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < all.size() && out.size() < limit; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    /** ISO time as the app's Gson date format writes it, e.g. 2026-12-14T16:12:12.000Z. */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
