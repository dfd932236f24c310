// Stand-in for the app's backend servers (not served here): citizen feedback and Open311 reports —
// feedback categories, the feedback list (paged by limit/offset or last_id, filtered by category ids, with
// total_count), create, view, join/unjoin (joined_count, is_joined per user), comments list/add; and the
// Open311 GeoReport endpoint <config open311_setup.url>/requests.json (GET list, multipart POST create).
// Seeds: feedback.json, open311.json; what users send is kept in memory.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Feedback {
    private final BoardServer server;
    private final JsonObject seed = Json.seed("feedback.json");
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<Integer, Set<Integer>> joined = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private int nextFeedbackId = 1;

    Feedback(BoardServer server) {
        this.server = server;
        for (JsonElement e : Json.arr(seed, "feedbacks")) {
            feedbacks.add(e.getAsJsonObject().deepCopy());
            nextFeedbackId = Math.max(nextFeedbackId, Json.integer(e.getAsJsonObject(), "id", 0) + 1);
        }
        for (JsonElement e : Json.arr(seed, "comments")) {
            comments.add(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : Json.arr(Json.seed("open311.json"), "requests")) {
            reports.add(e.getAsJsonObject().deepCopy());
        }
    }

    void register(Http.Router r) {
        r.add("GET", "/feedback/categories", req -> {
            server.accounts.requireUser(req);
            return Http.Res.json(Json.arr(seed, "categories"));
        });
        r.add("GET", "/feedback/list-pagination", this::list);
        r.add("POST", "/feedback/create", this::create);
        r.add("GET", "/feedback/view", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            return Http.Res.json(present(find(req.queryInt("id", -1)), user));
        });
        r.add("POST", "/feedback/join", req -> join(req, true));
        r.add("POST", "/feedback/unjoin", req -> join(req, false));
        r.add("GET", "/feedback/comments-list", req -> {
            server.accounts.requireUser(req);
            int id = Json.integer(find(req.queryInt("feedback_id", -1)), "id", -1);
            JsonArray out = new JsonArray();
            for (JsonObject c : comments) {
                if (Json.integer(c, "feedback_id", -1) == id) {
                    out.add(c);
                }
            }
            return Http.Res.json(out);
        });
        r.add("POST", "/feedback/add-comment", this::addComment);

        // Only the jurisdiction_id and extensions arguments are read in this stub, so each kept
        // report comes back, newest first. GeoReport v2 also filters this list by
        // service_request_id, service_code, status, start_date and end_date, and this stub ignores
        // all of those.
        r.add("GET", "/open311/requests.json", req -> {
            checkJurisdiction(req.query("jurisdiction_id"));
            boolean extensions = "true".equalsIgnoreCase(req.query("extensions"));
            JsonArray out = new JsonArray();
            for (int i = reports.size() - 1; i >= 0; i--) {
                JsonObject report = reports.get(i).deepCopy();
                if (!extensions) {
                    report.remove("metadata");
                }
                out.add(report);
            }
            return Http.Res.json(out);
        });
        r.add("POST", "/open311/requests.json", this::createReport);
    }

    private JsonObject find(int id) {
        for (JsonObject f : feedbacks) {
            if (Json.integer(f, "id", -2) == id) {
                return f;
            }
        }
        throw Http.fail(404, "no such feedback");
    }

    private Set<Integer> joiners(int feedbackId) {
        Set<Integer> s = joined.get(feedbackId);
        if (s == null) {
            s = new HashSet<>();
            joined.put(feedbackId, s);
        }
        return s;
    }

    /** The feedback as one user sees it: counts over everyone, is_joined for this user. */
    private JsonObject present(JsonObject f, Accounts.User user) {
        JsonObject out = f.deepCopy();
        int id = Json.integer(f, "id", -1);
        Set<Integer> s = joiners(id);
        // the seed's joined_count stands for people outside this server's accounts
        out.addProperty("joined_count", Json.integer(f, "joined_count", 0) + s.size());
        out.addProperty("is_joined", s.contains(user.id));
        int count = 0;
        for (JsonObject c : comments) {
            if (Json.integer(c, "feedback_id", -1) == id) {
                count++;
            }
        }
        out.addProperty("comments_count", count);
        return out;
    }

    private Http.Res list(Http.Req req) {
        Accounts.User user = server.accounts.requireUser(req);
        Set<Integer> categories = new HashSet<>();
        String csv = req.query("categories");
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    try {
                        categories.add(Integer.parseInt(s.trim()));
                    } catch (NumberFormatException e) {
                        throw Http.fail(400, "categories must be ids");
                    }
                }
            }
        }
        int lastId = req.queryInt("last_id", -1);
        List<JsonObject> matching = new ArrayList<>();
        for (int i = feedbacks.size() - 1; i >= 0; i--) { // newest first
            JsonObject f = feedbacks.get(i);
            boolean inCategory = categories.isEmpty();
            for (JsonElement c : Json.arr(f, "category")) {
                inCategory |= categories.contains(c.getAsInt());
            }
            if (inCategory && (lastId <= 0 || Json.integer(f, "id", 0) < lastId)) {
                matching.add(present(f, user));
            }
        }
        int limit = req.queryInt("limit", 20);
        JsonArray content = Json.page(matching, lastId > 0 ? 0 : req.queryInt("offset", 0), limit <= 0 ? 20 : limit);
        return Http.Res.json(Json.object("content", content, "total_count", matching.size()));
    }

    private Http.Res create(Http.Req req) {
        Accounts.User user = server.accounts.requireUser(req);
        JsonObject body = req.jsonObject();
        String title = Json.text(body, "title");
        String description = Json.text(body, "description");
        if (title == null && description == null) {
            throw Http.fail(400, "a title or a description is required");
        }
        JsonArray category = new JsonArray();
        for (JsonElement c : Json.arr(body, "category")) {
            int id = c.getAsInt();
            if (!knownCategory(id)) {
                throw Http.fail(400, "unknown category " + id);
            }
            category.add(id);
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject f = new JsonObject();
        f.addProperty("id", nextFeedbackId++);
        f.addProperty("title", title);
        f.addProperty("description", description);
        f.add("category", category);
        f.add("images", Json.arr(body, "images"));
        f.add("location", Json.obj(body, "location"));
        f.addProperty("created_at", now);
        f.addProperty("updated_at", now);
        f.addProperty("email", Json.text(body, "email") != null ? Json.text(body, "email") : user.email);
        f.add("author", author(user));
        f.addProperty("status", 0);
        f.addProperty("joined_count", 0);
        feedbacks.add(f);
        return Http.Res.json(present(f, user));
    }

    private boolean knownCategory(int id) {
        for (JsonElement c : Json.arr(seed, "categories")) {
            if (Json.integer(c.getAsJsonObject(), "id", -1) == id) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject author(Accounts.User user) {
        return Json.object("id", user.id, "name", user.displayName(), "author_type", "customer");
    }

    private Http.Res join(Http.Req req, boolean join) {
        Accounts.User user = server.accounts.requireUser(req);
        JsonObject f = find(Json.integer(req.jsonObject(), "id", -1));
        Set<Integer> s = joiners(Json.integer(f, "id", -1));
        if (join) {
            s.add(user.id);
        } else {
            s.remove(user.id);
        }
        return Http.Res.json(present(f, user));
    }

    private Http.Res addComment(Http.Req req) {
        Accounts.User user = server.accounts.requireUser(req);
        JsonObject body = req.jsonObject();
        JsonObject f = find(Json.integer(body, "feedback_id", -1));
        String content = Json.text(body, "content");
        if (content == null) {
            throw Http.fail(400, "the comment is empty");
        }
        String nick = Json.text(body, "nick_name");
        JsonObject c = Json.object("feedback_id", Json.integer(f, "id", -1), "content", content,
                "created_at", System.currentTimeMillis() / 1000, "nick_name", nick != null ? nick : user.displayName(),
                "author", author(user));
        comments.add(c);
        return Http.Res.json(c);
    }

    private void checkJurisdiction(String jurisdiction) {
        String ours = Json.str(server.accounts.open311Setup(), "jurisdiction_id");
        if (jurisdiction != null && !jurisdiction.isEmpty() && !jurisdiction.equals(ours)) {
            throw Http.fail(404, "unknown jurisdiction_id " + jurisdiction);
        }
    }

    /** Open311 POST requests.json: form fields and up to three files media1..media3. */
    private Http.Res createReport(Http.Req req) {
        Map<String, String> fields = new HashMap<>();
        List<String> media = new ArrayList<>();
        for (Http.Part p : req.parts()) {
            if (p.fileName != null || (p.name != null && p.name.startsWith("media"))) {
                if (p.data.length > 0) {
                    media.add(Json.str(server.uploads.keep(p), "link"));
                }
            } else if (p.name != null) {
                fields.put(p.name, p.text().trim());
            }
        }
        JsonObject setup = server.accounts.open311Setup();
        String jurisdiction = req.query("jurisdiction_id") != null ? req.query("jurisdiction_id") : fields.get("jurisdiction_id");
        checkJurisdiction(jurisdiction);
        if (!String.valueOf(Json.str(setup, "api_key")).equals(fields.get("api_key"))) {
            throw Http.fail(403, "invalid api_key");
        }
        JsonObject service = null;
        for (JsonElement s : Json.arr(setup, "services_allowed_to_submit")) {
            if (Json.str(s.getAsJsonObject(), "service_code").equals(fields.get("service_code"))) {
                service = s.getAsJsonObject();
            }
        }
        if (service == null) {
            throw Http.fail(400, "unknown service_code " + fields.get("service_code"));
        }
        double lat = parse(fields.get("lat"));
        double lon = parse(fields.get("long"));
        String address = fields.get("address_string");
        // Only a non-zero lat/long or an address_string passes this check. GeoReport v2 also
        // accepts address_id as the location, but this stub stores that field without reading it,
        // and a point at exactly 0,0 counts as no location.
        if ((lat == 0 && lon == 0) && (address == null || address.isEmpty())) {
            throw Http.fail(400, "a location (lat/long or address_string) is required");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = f.format(new Date());
        String id = String.valueOf(100000 + reports.size() + 1);
        JsonArray urls = new JsonArray();
        for (String m : media) {
            urls.add(m);
        }
        JsonObject report = Json.object("service_request_id", id, "status", "open", "status_notes", null,
                "service_name", Json.str(service, "name"), "service_code", Json.str(service, "service_code"),
                "description", fields.get("description"), "requested_datetime", now, "updated_datetime", now,
                "address", address, "lat", lat, "long", lon, "media_url", media.isEmpty() ? null : media.get(0),
                "metadata", Json.object("media_urls", urls));
        reports.add(report);
        JsonArray answer = new JsonArray();
        answer.add(Json.object("service_request_id", id, "service_notice", "", "account_id", null));
        return Http.Res.json(answer);
    }

    private static double parse(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw Http.fail(400, "lat and long must be numbers");
        }
    }
}
