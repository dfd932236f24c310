// Stand-in for the app's backend servers (not served here): accounts and settings — sign-up / sign-in /
// anonymous login / forgot password / sign-out, the profile per token, access groups, the app config
// (GET /settings/config), the account sync code, push device registration and support issues.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {
    static final class User {
        final int id;
        final String email; // null for anonymous users
        final String password;
        final JsonObject profile = new JsonObject();
        final Set<Integer> accessGroups = new LinkedHashSet<>();
        final Map<String, String> devices = new LinkedHashMap<>(); // push token -> device type
        String syncCode;

        User(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        /** The display name: first and last name, else the email's local part, else "Anonymous". */
        String displayName() {
            String name = ((nz(Json.text(profile, "first_name")) + " " + nz(Json.text(profile, "last_name")))).trim();
            if (!name.isEmpty()) {
                return name;
            }
            return email != null ? email.substring(0, Math.max(1, email.indexOf('@'))) : "Anonymous";
        }

        private static String nz(String s) {
            return s == null ? "" : s;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final BoardServer server;
    private final JsonObject seed = Json.seed("config.json");
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final List<JsonObject> issues = new ArrayList<>();

    Accounts(BoardServer server) {
        this.server = server;
    }

    void register(Http.Router r) {
        r.add("POST", "/auth/signup", this::signUp);
        r.add("POST", "/auth/password", this::signIn);
        r.add("POST", "/auth/anonymous", req -> Http.Res.json(issueToken(newUser(null, null))));
        r.add("POST", "/auth/forgot-password", req -> {
            String email = Json.text(req.jsonObject(), "email");
            if (email == null) {
                throw Http.fail(400, "email is required");
            }
            return Http.Res.json(Json.object("email_sent", byEmail.containsKey(email.toLowerCase())));
        });
        r.add("POST", "/api/v2/customer/logout", req -> {
            requireUser(req);
            byToken.remove(req.token());
            return Http.Res.json(Json.success());
        });
        r.add("GET", "/profile", req -> Http.Res.json(profileOf(requireUser(req))));
        r.add("POST", "/profile", this::saveProfile);
        r.add("POST", "/access-group/authorize-group", this::joinGroup);
        r.add("POST", "/access-group/detach-group", this::leaveGroup);
        r.add("GET", "/settings/config", this::config);
        r.add("GET", "/auth/request-code", req -> {
            User user = requireUser(req);
            String code;
            do {
                code = String.valueOf(100000 + RANDOM.nextInt(900000));
            } while (code.equals(user.syncCode));
            user.syncCode = code;
            return Http.Res.json(Json.object("code", code));
        });
        r.add("POST", "/api/v2/customer/register_device", req -> {
            User user = requireUser(req);
            Map<String, String> form = req.form();
            String token = form.get("device_token");
            if (token == null || token.trim().isEmpty()) {
                throw Http.fail(400, "device_token is required");
            }
            user.devices.put(token.trim(), form.get("device_type"));
            return Http.Res.json(Json.success());
        });
        r.add("POST", "/api/v2/customer/issue", req -> {
            JsonObject report = req.jsonObject();
            if (Json.text(report, "report") == null && Json.text(report, "message") == null) {
                throw Http.fail(400, "the report is empty");
            }
            User user = optionalUser(req);
            JsonObject kept = report.deepCopy();
            kept.addProperty("user_id", user == null ? null : user.id);
            kept.addProperty("created_at", System.currentTimeMillis() / 1000);
            issues.add(kept);
            return Http.Res.json(Json.success());
        });
    }

    /** The caller of "Authorization: CUSTOMER <token>"; 401 when the token is missing or unknown. */
    User requireUser(Http.Req req) {
        User user = optionalUser(req);
        if (user == null) {
            throw Http.fail(401, "unknown or missing auth token");
        }
        return user;
    }

    User optionalUser(Http.Req req) {
        String token = req.token();
        return token == null ? null : byToken.get(token);
    }

    private Http.Res signUp(Http.Req req) {
        JsonObject body = req.jsonObject();
        String email = Json.text(body, "email");
        String password = Json.str(body, "password");
        if (email == null || password == null || password.isEmpty()) {
            throw Http.fail(400, "email and password are required");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw Http.fail(400, "not an email address");
        }
        if (byEmail.containsKey(email.toLowerCase())) {
            throw Http.fail(409, "this email is already registered");
        }
        return Http.Res.json(issueToken(newUser(email, password)));
    }

    private Http.Res signIn(Http.Req req) {
        JsonObject body = req.jsonObject();
        String email = Json.text(body, "email");
        String password = Json.str(body, "password");
        if (email == null || password == null || password.isEmpty()) {
            throw Http.fail(400, "email and password are required");
        }
        User user = byEmail.get(email.toLowerCase());
        // Unknown email and wrong password get the same 401, which the app shows as a wrong login.
        if (user == null || !user.password.equals(password)) {
            throw Http.fail(401, "wrong email or password");
        }
        return Http.Res.json(issueToken(user));
    }

    private User newUser(String email, String password) {
        User user = new User(users.size() + 1, email, password);
        user.profile.addProperty("email", email);
        users.add(user);
        if (email != null) {
            byEmail.put(email.toLowerCase(), user);
        }
        return user;
    }

    private JsonObject issueToken(User user) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        byToken.put(token.toString(), user);
        return Json.object("id", String.valueOf(user.id), "auth_token", token.toString());
    }

    /** The profile JSON (models/profile/Profile field names) with the counters computed from card activity. */
    JsonObject profileOf(User user) {
        JsonObject p = new JsonObject();
        for (String key : new String[]{"first_name", "last_name", "birthday", "birthday_date", "email", "zipcode",
                "gender", "interests"}) {
            JsonElement v = user.profile.get(key);
            p.add(key, v == null ? null : v.deepCopy());
        }
        if (!p.has("interests") || p.get("interests").isJsonNull()) {
            p.add("interests", new JsonArray());
        }
        JsonArray groups = new JsonArray();
        for (JsonElement g : Json.arr(seed, "access_groups")) {
            if (user.accessGroups.contains(Json.integer(g.getAsJsonObject(), "id", -1))) {
                groups.add(publicGroup(g.getAsJsonObject()));
            }
        }
        p.add("access_groups", groups);
        int[] counters = server.cards.profileCounters(user);
        p.addProperty("answered_cards", counters[0]);
        p.addProperty("saved_cards", counters[1]);
        p.addProperty("viewed_cards", counters[2]);
        return p;
    }

    /**
     * Saves the fields sent. A null or missing field is left as it was (the app sends every field, null
     * for what the screen did not ask); an empty string clears it. The email is not changed here.
     */
    private Http.Res saveProfile(Http.Req req) {
        User user = requireUser(req);
        JsonObject body = req.jsonObject();
        for (String key : new String[]{"first_name", "last_name", "birthday_date", "zipcode"}) {
            String v = Json.str(body, key);
            if (v != null) {
                user.profile.addProperty(key, v.trim().isEmpty() ? null : v.trim());
            }
        }
        if (body.has("birthday") && !body.get("birthday").isJsonNull()) {
            try {
                user.profile.addProperty("birthday", body.get("birthday").getAsLong());
            } catch (RuntimeException e) {
                throw Http.fail(400, "birthday must be a number");
            }
        }
        String gender = Json.str(body, "gender");
        if (gender != null) {
            if (!gender.matches("[0-3]")) {
                throw Http.fail(400, "gender must be one of \"0\", \"1\", \"2\", \"3\"");
            }
            user.profile.addProperty("gender", gender);
        }
        if (body.has("interests") && body.get("interests").isJsonArray()) {
            JsonArray chosen = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("interests")) {
                int id = e.isJsonObject() ? Json.integer(e.getAsJsonObject(), "id", -1) : e.getAsInt();
                JsonObject category = server.cards.category(id);
                if (category == null) {
                    throw Http.fail(400, "unknown interest " + id);
                }
                chosen.add(category);
            }
            user.profile.add("interests", chosen);
        }
        return Http.Res.json(profileOf(user));
    }

    private Http.Res joinGroup(Http.Req req) {
        User user = requireUser(req);
        String pin = Json.text(req.jsonObject(), "pin");
        if (pin == null) {
            throw Http.fail(400, "pin is required");
        }
        for (JsonElement g : Json.arr(seed, "access_groups")) {
            JsonObject group = g.getAsJsonObject();
            if (pin.equals(Json.str(group, "pin"))) {
                // 406 is what the app shows as "already joined".
                if (!user.accessGroups.add(Json.integer(group, "id", -1))) {
                    throw Http.fail(406, "already a member of this group");
                }
                return Http.Res.json(publicGroup(group));
            }
        }
        throw Http.fail(404, "no group with this pin");
    }

    private Http.Res leaveGroup(Http.Req req) {
        User user = requireUser(req);
        int id = Json.integer(req.jsonObject(), "id", -1);
        if (!user.accessGroups.remove(id)) {
            throw Http.fail(404, "not a member of group " + id);
        }
        return Http.Res.json(Json.success());
    }

    private static JsonObject publicGroup(JsonObject group) {
        return Json.object("id", Json.integer(group, "id", -1), "name", Json.str(group, "name"));
    }

    /**
     * The app config: the seed's flags and home setup, the language asked for (else the first one), the
     * update action for the app version sent, the upcoming events, and the Open311 URL of this server.
     */
    private Http.Res config(Http.Req req) {
        JsonObject config = Json.obj(seed, "config").deepCopy();
        JsonArray languages = Json.arr(seed, "languages");
        JsonElement language = languages.size() > 0 ? languages.get(0) : null;
        String lang = req.query("lang");
        for (JsonElement l : languages) {
            if (lang != null && lang.equalsIgnoreCase(Json.str(l.getAsJsonObject(), "language"))) {
                language = l;
            }
        }
        config.add("language", language);

        JsonObject versions = Json.obj(seed, "versions");
        int version = req.queryInt("version", 0);
        String action = version < Json.integer(versions, "min_supported", 0) ? "hard_update"
                : version < Json.integer(versions, "latest", 0) ? "soft_update" : "up_to_date";
        config.add("versions", Json.object("action", action, "url", Json.str(versions, "url"),
                "version", Json.integer(versions, "latest", 0)));

        JsonArray upcoming = server.news.upcomingEvents(3);
        config.add("events", upcoming);
        JsonObject home = Json.obj(config, "home_setup");
        if (home != null) {
            home.add("events", upcoming.deepCopy());
        }
        JsonObject open311 = Json.obj(config, "open311_setup");
        if (open311 != null) {
            open311.addProperty("url", server.getUrl() + "open311");
        }
        return Http.Res.json(config);
    }

    /** Turns a feature flag of the config on or off (e.g. "open311_enabled"), for what this server sends next. */
    void setConfigFlag(String name, boolean on) {
        Json.obj(seed, "config").addProperty(name, on);
    }

    void setAppVersions(int minSupported, int latest) {
        JsonObject versions = Json.obj(seed, "versions");
        versions.addProperty("min_supported", minSupported);
        versions.addProperty("latest", latest);
    }

    /** The Open311 settings of the config (jurisdiction, api key, services allowed). */
    JsonObject open311Setup() {
        return Json.obj(Json.obj(seed, "config"), "open311_setup");
    }
}
