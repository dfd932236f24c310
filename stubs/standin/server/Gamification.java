// Stand-in for the app's backend servers (not served here): the gamification layer — the per-user
// gamification config (GET /settings/gamification-config: api key, player, account, region), players
// (profile, name, team), levels, teams, missions, achievements, leaderboards, meetings (submit, list, map)
// and the share-app reward. Every call needs "api-key" (400 without a known one) and the configured
// account (403 otherwise). Answers are wrapped in the envelopes the app's GamificationTypeAdapterFactory
// unwraps ({player, progress{nextLevel}}, {levels}, {teams}, {missions}, {achievements}, {scores, path},
// {request{id:"had-meeting"}, event, rewards}, {rewards}). Levels, teams, missions, achievements, other
// players and their meetings come from gamification.json; points are computed from the meetings.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Gamification {
    private static final String MEETING_TAG = "had-meeting";
    private static final int PAGE = 10;

    static final class Player {
        final String id;
        final String region;
        final long createdOn;
        long updatedOn;
        String name;
        String team;
        int bonusPoints; // points not from meetings (the share-app reward)
        boolean sharedApp;
        final Map<String, Long> completedAchievements = new HashMap<>();

        Player(String id, String name, String region, String team, long createdOn) {
            this.id = id;
            this.name = name;
            this.region = region;
            this.team = team;
            this.createdOn = createdOn;
            this.updatedOn = createdOn;
        }
    }

    static final class Meeting {
        final String id;
        final String player;
        final String region;
        final String address;
        final double lon;
        final double lat;
        final int count;
        final JsonArray tags;
        final long createdOn;

        Meeting(String id, String player, String region, String address, double lon, double lat, int count,
                JsonArray tags, long createdOn) {
            this.id = id;
            this.player = player;
            this.region = region;
            this.address = address;
            this.lon = lon;
            this.lat = lat;
            this.count = count;
            this.tags = tags;
            this.createdOn = createdOn;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final BoardServer server;
    private final JsonObject seed = Json.seed("gamification.json");
    private final String account = Json.str(seed, "account_id");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Integer, Player> playerOfUser = new HashMap<>();
    private final Map<String, Player> byApiKey = new HashMap<>();
    private final Map<Player, String> apiKeyOf = new HashMap<>();
    private final List<Meeting> meetings = new ArrayList<>();

    Gamification(BoardServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        for (JsonElement e : Json.arr(seed, "players")) {
            JsonObject p = e.getAsJsonObject();
            Player player = new Player(Json.str(p, "id"), Json.str(p, "name"), Json.str(p, "region"),
                    Json.str(p, "team"), now);
            players.put(player.id, player);
        }
        for (JsonElement e : Json.arr(seed, "meetings")) {
            JsonObject m = e.getAsJsonObject();
            Player p = players.get(Json.str(m, "player"));
            JsonArray c = Json.arr(m, "coordinates");
            meetings.add(new Meeting("meeting-" + (meetings.size() + 1), p.id, p.region, Json.str(m, "address"),
                    c.get(0).getAsDouble(), c.get(1).getAsDouble(), Json.integer(m, "count", 1), Json.arr(m, "tags"),
                    now - Json.integer(m, "days_ago", 0) * 86400000L));
        }
        for (Player p : players.values()) {
            achievementRewards(p, now);
        }
    }

    void register(Http.Router r) {
        r.add("GET", "/settings/gamification-config", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            Player player = playerOfUser.get(user.id);
            if (player == null) {
                player = new Player("player-" + user.id, null, Json.str(seed, "region"), null, System.currentTimeMillis());
                players.put(player.id, player);
                playerOfUser.put(user.id, player);
                String key = token();
                byApiKey.put(key, player);
                apiKeyOf.put(player, key);
            }
            return Http.Res.json(Json.object("api_key", apiKeyOf.get(player), "player_id", player.id,
                    "account_id", account, "region_id", player.region));
        });
        r.add("GET", "/gamification/players/{playerId}", req -> {
            check(req, req.query("account"));
            return Http.Res.json(playerEnvelope(player(req.param("playerId"))));
        });
        r.add("POST", "/gamification/players/{playerId}/name", req -> {
            JsonObject body = req.jsonObject();
            check(req, Json.str(body, "account"));
            Player p = owned(req);
            String name = Json.text(body, "name");
            if (name == null) {
                throw Http.fail(400, "name is required");
            }
            p.name = name;
            p.updatedOn = System.currentTimeMillis();
            return Http.Res.json(playerEnvelope(p));
        });
        r.add("POST", "/gamification/players/{playerId}/team", req -> {
            JsonObject body = req.jsonObject();
            check(req, Json.str(body, "account"));
            Player p = owned(req);
            JsonObject team = team(Json.str(body, "team"));
            if (team == null) {
                throw Http.fail(404, "no such team");
            }
            if (!p.region.equals(Json.str(team, "region"))) {
                throw Http.fail(400, "the team is not in the player's region");
            }
            p.team = Json.str(team, "id");
            p.updatedOn = System.currentTimeMillis();
            return Http.Res.json(playerEnvelope(p));
        });
        r.add("GET", "/gamification/achievements", req -> {
            check(req, req.query("account"));
            return Http.Res.json(Json.object("achievements", achievements(player(req.query("player")))));
        });
        r.add("GET", "/gamification/missions", req -> {
            check(req, req.query("account"));
            return Http.Res.json(Json.object("missions", missions(player(req.query("player")))));
        });
        r.add("GET", "/gamification/levels", req -> {
            check(req, req.query("account"));
            JsonArray levels = new JsonArray();
            for (JsonElement l : Json.arr(seed, "levels")) {
                levels.add(level(l.getAsJsonObject(), 0));
            }
            return Http.Res.json(Json.object("levels", levels));
        });
        r.add("GET", "/gamification/teams", req -> {
            check(req, req.query("account"));
            String region = req.query("region");
            JsonArray teams = new JsonArray();
            for (JsonElement t : Json.arr(seed, "teams")) {
                if (region == null || region.equals(Json.str(t.getAsJsonObject(), "region"))) {
                    teams.add(publicTeam(t.getAsJsonObject()));
                }
            }
            return Http.Res.json(Json.object("teams", teams));
        });
        r.add("GET", "/gamification/leaderboards/{tag}", this::leaderboard);
        r.add("POST", "/gamification/events", this::submitMeeting);
        r.add("GET", "/gamification/events", req -> {
            check(req, req.query("account"));
            JsonArray out = new JsonArray();
            List<Meeting> found = filter(req);
            int offset = Math.max(0, req.queryInt("offset", 0));
            for (int i = offset; i < found.size() && i < offset + PAGE; i++) {
                out.add(meetingJson(found.get(i)));
            }
            return Http.Res.json(out);
        });
        r.add("GET", "/gamification/events/map", req -> {
            String acc = check(req, req.query("account"));
            JsonArray coordinates = new JsonArray();
            for (Meeting m : filter(req)) {
                JsonArray point = new JsonArray();
                point.add(m.lon);
                point.add(m.lat);
                coordinates.add(point);
            }
            return Http.Res.json(Json.object("code", 200, "coordinates", coordinates, "event", MEETING_TAG,
                    "message", "OK", "request", Json.object("account", acc, "element", "events", "id", MEETING_TAG,
                            "language", "en", "method", "GET"), "success", true));
        });
        r.add("POST", "/gamification/share-app", req -> {
            JsonObject body = req.jsonObject();
            check(req, Json.str(body, "account"));
            Player p = owner(req);
            if (!p.id.equals(Json.str(body, "player"))) {
                throw Http.fail(403, "the api key belongs to another player");
            }
            int points = 0;
            JsonObject before = currentLevel(p);
            if (!p.sharedApp) {
                p.sharedApp = true;
                points = Json.integer(seed, "share_app_points", 0);
                p.bonusPoints += points;
                p.updatedOn = System.currentTimeMillis();
            }
            return Http.Res.json(Json.object("rewards", rewards(p, before, points, new JsonArray())));
        });
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /** 400 without a known api-key (checked before routing, see BoardServer), 403 for another account; returns the account. */
    private String check(Http.Req req, String acc) {
        owner(req);
        if (!account.equals(acc)) {
            throw Http.fail(403, "Gamification is not set for this account");
        }
        return acc;
    }

    Player owner(Http.Req req) {
        String key = req.header("api-key");
        Player p = key == null ? null : byApiKey.get(key.trim());
        if (p == null) {
            throw Http.fail(400, "missing or unknown api-key");
        }
        return p;
    }

    private Player player(String id) {
        Player p = players.get(id);
        if (p == null) {
            throw Http.fail(404, "no such player");
        }
        return p;
    }

    /** The path's player, who must be the api key's owner. */
    private Player owned(Http.Req req) {
        Player p = player(req.param("playerId"));
        if (p != owner(req)) {
            throw Http.fail(403, "the api key belongs to another player");
        }
        return p;
    }

    private int meetingCount(Player p) {
        int n = 0;
        for (Meeting m : meetings) {
            if (m.player.equals(p.id)) {
                n += m.count;
            }
        }
        return n;
    }

    private int points(Player p) {
        return meetingCount(p) + p.bonusPoints;
    }

    private JsonObject team(String id) {
        for (JsonElement t : Json.arr(seed, "teams")) {
            if (Json.str(t.getAsJsonObject(), "id").equals(id)) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject publicTeam(JsonObject team) {
        JsonObject out = team.deepCopy();
        out.remove("region");
        return out;
    }

    /** The highest seed level whose requirement the points reach. */
    private JsonObject currentLevel(Player p) {
        JsonObject current = null;
        for (JsonElement l : Json.arr(seed, "levels")) {
            if (Json.integer(Json.obj(l.getAsJsonObject(), "requirement"), "points", 0) <= points(p)) {
                current = l.getAsJsonObject();
            }
        }
        return current;
    }

    private JsonObject nextLevel(Player p) {
        for (JsonElement l : Json.arr(seed, "levels")) {
            if (Json.integer(Json.obj(l.getAsJsonObject(), "requirement"), "points", 0) > points(p)) {
                return l.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject level(JsonObject seedLevel, int currentPoints) {
        JsonObject out = seedLevel.deepCopy();
        JsonObject requirement = Json.obj(out, "requirement");
        requirement.addProperty("currentPoints", currentPoints);
        return out;
    }

    private JsonObject playerJson(Player p) {
        JsonObject current = currentLevel(p);
        JsonObject team = p.team == null ? null : team(p.team);
        JsonArray tags = new JsonArray();
        tags.add(p.region);
        return Json.object("id", p.id, "name", p.name, "createdOn", Json.iso(p.createdOn),
                "updatedOn", Json.iso(p.updatedOn), "isAvailable", true, "points", points(p),
                "credits", points(p), "description", null, "category", null,
                "level", current == null ? null : level(current, points(p)),
                "path", Json.object("id", p.region, "name", p.region), "tags", tags,
                "team", team == null ? null : publicTeam(team));
    }

    /** {player, progress{nextLevel}}: the app lifts nextLevel into the player. */
    private JsonObject playerEnvelope(Player p) {
        JsonObject next = nextLevel(p);
        JsonObject nextLevel = null;
        if (next != null) {
            int points = points(p);
            int required = Json.integer(Json.obj(next, "requirement"), "points", 1);
            int percent = Math.min(100, points * 100 / Math.max(1, required));
            nextLevel = Json.object("id", Json.str(next, "id"), "name", Json.str(next, "name"),
                    "createdOn", Json.str(next, "createdOn"), "updatedOn", Json.str(next, "updatedOn"),
                    "ordinal", Json.integer(next, "ordinal", 0), "data", Json.obj(next, "data"),
                    "requirement", Json.object("currentPoints", points, "points", required),
                    "progress", Json.object("percent", percent,
                            "points", Json.object("completed", points, "percent", percent, "required", required)));
        }
        return Json.object("player", playerJson(p), "progress", Json.object("nextLevel", nextLevel));
    }

    /** Marks achievements that the player's meeting count reaches; returns the newly completed ones. */
    private List<JsonObject> achievementRewards(Player p, long now) {
        List<JsonObject> done = new ArrayList<>();
        int count = meetingCount(p);
        for (JsonElement e : Json.arr(seed, "achievements")) {
            JsonObject a = e.getAsJsonObject();
            String id = Json.str(a, "id");
            if (count >= Json.integer(a, "maxSteps", 1) && !p.completedAchievements.containsKey(id)) {
                p.completedAchievements.put(id, now);
                done.add(a);
            }
        }
        return done;
    }

    private JsonArray achievements(Player p) {
        JsonArray out = new JsonArray();
        int count = meetingCount(p);
        for (JsonElement e : Json.arr(seed, "achievements")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            Long completed = p.completedAchievements.get(Json.str(a, "id"));
            a.addProperty("steps", Math.min(count, Json.integer(a, "maxSteps", 1)));
            a.addProperty("isAvailable", true);
            a.add("actions", completed == null ? null : Json.object("completedOn", Json.iso(completed)));
            out.add(a);
        }
        return out;
    }

    private JsonArray missions(Player p) {
        JsonArray out = new JsonArray();
        int regionTotal = 0;
        for (Meeting m : meetings) {
            if (m.region.equals(p.region)) {
                regionTotal += m.count;
            }
        }
        for (JsonElement e : Json.arr(seed, "missions")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            int required = Json.integer(m, "required", 1);
            m.remove("required");
            int completed = "GLOBAL".equals(Json.str(m, "category")) ? regionTotal : meetingCount(p);
            int percent = Math.min(100, completed * 100 / Math.max(1, required));
            m.add("progress", Json.object("objectives",
                    Json.object("completed", completed, "percent", percent, "required", required), "percent", percent));
            out.add(m);
        }
        return out;
    }

    private Http.Res leaderboard(Http.Req req) {
        check(req, req.query("account"));
        String tag = req.param("tag");
        String region = req.query("region");
        Map<String, String[]> rows = new LinkedHashMap<>(); // id -> {name, player}
        Map<String, Integer> scores = new HashMap<>();
        int totalPlayers = 0;
        for (Player p : players.values()) {
            if ("regions".equals(tag)) {
                rows.put(p.region, new String[]{p.region, null});
            } else if (region != null && !region.equals(p.region)) {
                continue;
            } else if ("individuals".equals(tag)) {
                rows.put(p.id, new String[]{p.name, p.id});
            } else if ("candidates".equals(tag)) {
                if (p.team == null) {
                    continue;
                }
                JsonObject team = team(p.team);
                rows.put(p.team, new String[]{Json.str(team, "name"), null});
            } else {
                throw Http.fail(404, "no leaderboard " + tag);
            }
            String key = "individuals".equals(tag) ? p.id : "regions".equals(tag) ? p.region : p.team;
            scores.put(key, (scores.containsKey(key) ? scores.get(key) : 0) + points(p));
            totalPlayers++;
        }
        List<String> order = new ArrayList<>(rows.keySet());
        order.sort((a, b) -> scores.get(b) - scores.get(a));
        int offset = Math.max(0, req.queryInt("offset", 0));
        JsonArray data = new JsonArray();
        for (int i = offset; i < order.size() && i < offset + PAGE; i++) {
            String id = order.get(i);
            data.add(Json.object("id", id, "name", rows.get(id)[0], "player", rows.get(id)[1], "rank", i + 1,
                    "score", String.valueOf(scores.get(id)), "value", scores.get(id)));
        }
        JsonObject scoresJson = Json.object("count", data.size(), "data", data, "element", "points",
                "partition", Json.object("type", "regions".equals(tag) ? null : "region", "value", region),
                "period", Json.object("date", Json.iso(System.currentTimeMillis()), "type", "all", "value", null),
                "totalCount", order.size(), "totalPlayers", totalPlayers);
        String pathName = region != null ? region : Json.str(seed, "region");
        return Http.Res.json(Json.object("scores", scoresJson, "path", Json.object("id", pathName, "name", pathName)));
    }

    /** Meetings tagged had-meeting, by player / region / distance (coordinates "lon,lat", visibility = radius in metres). */
    private List<Meeting> filter(Http.Req req) {
        if (!MEETING_TAG.equals(req.query("tag"))) {
            throw Http.fail(400, "unknown event tag " + req.query("tag"));
        }
        String player = req.query("player");
        String region = req.query("region");
        double[] centre = req.query("coordinates") == null ? null : lonLat(req.query("coordinates"));
        double radius = req.queryInt("visibility", -1);
        List<Meeting> out = new ArrayList<>();
        for (int i = meetings.size() - 1; i >= 0; i--) { // newest first
            Meeting m = meetings.get(i);
            if ((player == null || player.equals(m.player)) && (region == null || region.equals(m.region))
                    && (centre == null || radius <= 0 || distance(centre[1], centre[0], m.lat, m.lon) <= radius)) {
                out.add(m);
            }
        }
        return out;
    }

    private static double[] lonLat(String s) {
        String[] parts = s.split(",");
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            throw Http.fail(400, "coordinates must be \"longitude,latitude\"");
        }
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject meetingJson(Meeting m) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(m.lon);
        coordinates.add(m.lat);
        String time = Json.iso(m.createdOn);
        return Json.object("id", m.id, "completedOn", time, "createdOn", time, "updatedOn", time,
                "data", Json.object("address", m.address),
                "geometry", Json.object("coordinates", coordinates, "type", "Point"), "tags", m.tags);
    }

    /** {account, player, address:"{\"address\":…}", visibility:[zip], count, coordinates:"lon,lat"}. */
    private Http.Res submitMeeting(Http.Req req) {
        JsonObject body = req.jsonObject();
        String acc = check(req, Json.str(body, "account"));
        Player p = owner(req);
        if (!p.id.equals(Json.str(body, "player"))) {
            throw Http.fail(403, "the api key belongs to another player");
        }
        int count = Json.integer(body, "count", 1);
        if (count < 1) {
            throw Http.fail(400, "count must be at least 1");
        }
        String coordinates = Json.text(body, "coordinates");
        if (coordinates == null) {
            throw Http.fail(400, "coordinates are required");
        }
        double[] lonLat = lonLat(coordinates);
        String address = Json.str(body, "address");
        try {
            JsonElement parsed = JsonParser.parseString(address);
            if (parsed.isJsonObject()) {
                address = Json.str(parsed.getAsJsonObject(), "address");
            }
        } catch (RuntimeException ignored) {
            // a plain address string
        }
        long now = System.currentTimeMillis();
        JsonObject before = currentLevel(p);
        Meeting m = new Meeting("meeting-" + (meetings.size() + 1), p.id, p.region, address, lonLat[0], lonLat[1],
                count, Json.arr(body, "visibility"), now);
        meetings.add(m);
        p.updatedOn = now;
        JsonArray completed = new JsonArray();
        for (JsonObject a : achievementRewards(p, now)) {
            JsonObject done = a.deepCopy();
            int steps = Json.integer(a, "maxSteps", 1);
            done.addProperty("steps", steps);
            done.addProperty("isAvailable", true);
            done.add("progress", Json.object("percent", 100,
                    "steps", Json.object("completed", steps, "percent", 100, "required", steps)));
            done.add("reward", Json.object("credits", 0, "points", 0));
            completed.add(done);
        }
        return Http.Res.json(Json.object("success", true, "code", 200, "message", "Event processed successfully",
                "request", Json.object("method", "POST", "account", acc, "player", p.id, "id", MEETING_TAG),
                "player", playerJson(p), "event", meetingJson(m), "rewards", rewards(p, before, count, completed)));
    }

    /** Rewards: points/credits earned now, achievements completed, the level left behind and the new one (null when none). */
    private JsonObject rewards(Player p, JsonObject levelBefore, int points, JsonArray completedAchievements) {
        JsonObject after = currentLevel(p);
        JsonArray completedLevels = new JsonArray();
        JsonObject levelUp = null;
        if (after != null && (levelBefore == null || !Json.str(after, "id").equals(Json.str(levelBefore, "id")))) {
            // As in the app's sample answer, the level just reached is both the completed one and levelUp.
            completedLevels.add(Json.object("id", Json.str(after, "id"), "name", Json.str(after, "name"),
                    "description", Json.str(after, "description"), "imgUrl", Json.str(after, "imgUrl"),
                    "ordinal", Json.integer(after, "ordinal", 0),
                    "reward", Json.object("points", 0, "credits", 0),
                    "createdOn", Json.str(after, "createdOn"), "updatedOn", Json.str(after, "updatedOn")));
            levelUp = Json.object("id", Json.str(after, "id"), "name", Json.str(after, "name"),
                    "description", Json.str(after, "description"), "imgUrl", Json.str(after, "imgUrl"),
                    "ordinal", Json.integer(after, "ordinal", 0),
                    "reward", Json.object("last", Json.object("credits", 0, "points", 0)),
                    "createdOn", Json.str(after, "createdOn"), "updatedOn", Json.str(after, "updatedOn"));
        }
        return Json.object("points", points, "credits", points,
                "achievements", completedAchievements.size() == 0 ? null : Json.object("completed",
                        completedAchievements, "started", new JsonArray(), "updated", new JsonArray()),
                "badges", Json.object("granted", new JsonArray(), "unlocked", new JsonArray(), "updated", new JsonArray()),
                "levels", completedLevels.size() == 0 ? null : Json.object("completed", completedLevels), "levelUp", levelUp, "missions", new JsonArray());
    }
}
