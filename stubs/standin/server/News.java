// Stand-in for the app's backend servers (not served here): news and events — RSS categories, the RSS feed
// (paged, filtered by comma-separated category names, with total_count) and one item; event categories,
// events filtered by search term / categories / dates with offset and limit, and one event's details.
// Items come from rss.json and events.json; event times are placed relative to the server's start.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class News {
    private static final List<String> EVENT_LIST_FIELDS = Arrays.asList(
            "id", "image_url", "title", "date_start", "date_end", "location_address", "location");

    private final JsonObject rss = Json.seed("rss.json");
    private final JsonObject eventSeed = Json.seed("events.json");
    private final List<JsonObject> items = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();

    News() {
        for (JsonElement e : Json.arr(rss, "items")) {
            items.add(e.getAsJsonObject());
        }
        items.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));

        // "days_from_now" / "start_hour" / "hours" of the seed become date_start / date_end (unix seconds).
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long midnight = today.getTimeInMillis() / 1000;
        for (JsonElement e : Json.arr(eventSeed, "events")) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            long start = midnight + Json.integer(event, "days_from_now", 0) * 86400L
                    + Json.integer(event, "start_hour", 12) * 3600L;
            event.addProperty("date_start", start);
            event.addProperty("date_end", start + Json.integer(event, "hours", 2) * 3600L);
            event.remove("days_from_now");
            event.remove("start_hour");
            event.remove("hours");
            int categoryId = Json.integer(event, "category_id", -1);
            event.remove("category_id");
            event.add("category", category(categoryId));
            events.add(event);
        }
        events.sort((a, b) -> Long.compare(a.get("date_start").getAsLong(), b.get("date_start").getAsLong()));
    }

    void register(Http.Router r) {
        r.add("GET", "/rss/get-categories", req -> Http.Res.json(Json.arr(rss, "categories")));
        r.add("GET", "/rss/get-feed", req -> {
            Set<String> wanted = splitSet(req.query("categories"));
            List<JsonObject> matching = new ArrayList<>();
            for (JsonObject item : items) {
                if (wanted.isEmpty() || wanted.contains(Json.str(item, "category_name").toLowerCase(Locale.ROOT))) {
                    matching.add(item);
                }
            }
            int limit = req.queryInt("limit", 10);
            JsonArray content = Json.page(matching, req.queryInt("offset", 0), limit <= 0 ? 10 : limit);
            return Http.Res.json(Json.object("total_count", matching.size(), "content", content));
        });
        r.add("GET", "/rss/get-rss-data", req -> {
            int id = req.queryInt("rss_item_id", -1);
            for (JsonObject item : items) {
                if (Json.integer(item, "id", -2) == id) {
                    return Http.Res.json(item);
                }
            }
            throw Http.fail(404, "no such news item");
        });

        r.add("GET", "/events/categories", req -> Http.Res.json(Json.arr(eventSeed, "categories")));
        r.add("GET", "/events/list", req -> {
            Set<String> categories = splitSet(req.query("categories"));
            String term = req.query("search_term") == null ? "" : req.query("search_term").trim().toLowerCase(Locale.ROOT);
            long from = req.queryLong("date_from", -1);
            long to = req.queryLong("date_to", -1);
            List<JsonObject> matching = new ArrayList<>();
            for (JsonObject event : events) {
                long start = event.get("date_start").getAsLong();
                long end = event.get("date_end").getAsLong();
                String categoryId = String.valueOf(Json.integer(Json.obj(event, "category"), "id", -1));
                String text = (Json.str(event, "title") + " " + Json.str(event, "description") + " "
                        + Json.str(event, "location") + " " + Json.str(event, "location_address")).toLowerCase(Locale.ROOT);
                if ((categories.isEmpty() || categories.contains(categoryId))
                        && (term.isEmpty() || text.contains(term))
                        && (from <= 0 || end >= from)
                        && (to <= 0 || start <= to)) {
                    matching.add(listItem(event));
                }
            }
            int limit = req.queryInt("limit", 7);
            return Http.Res.json(Json.page(matching, req.queryInt("offset", 0), limit <= 0 ? 7 : limit));
        });
        r.add("GET", "/events/view", req -> {
            int id = req.queryInt("id", -1);
            for (JsonObject event : events) {
                if (Json.integer(event, "id", -2) == id) {
                    return Http.Res.json(event);
                }
            }
            throw Http.fail(404, "no such event");
        });
    }

    /** The next events that have not ended yet, in list form (for the app config's home events). */
    JsonArray upcomingEvents(int count) {
        long now = System.currentTimeMillis() / 1000;
        List<JsonObject> upcoming = new ArrayList<>();
        for (JsonObject event : events) {
            if (event.get("date_end").getAsLong() >= now) {
                upcoming.add(listItem(event));
            }
        }
        return Json.page(upcoming, 0, count);
    }

    private JsonObject category(int id) {
        for (JsonElement c : Json.arr(eventSeed, "categories")) {
            if (Json.integer(c.getAsJsonObject(), "id", -1) == id) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject listItem(JsonObject event) {
        JsonObject out = new JsonObject();
        for (String key : EVENT_LIST_FIELDS) {
            out.add(key, event.get(key));
        }
        return out;
    }

    /** "a, b,c" -> {a, b, c} in lower case; null or blank gives an empty set (no filter). */
    private static Set<String> splitSet(String csv) {
        Set<String> out = new HashSet<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }
}
