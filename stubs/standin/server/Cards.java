// Stand-in for the app's backend servers (not served here): cards and polls — card categories (interests),
// the card list per user, one card, the user's and the community's results with statistics computed from
// every answer given, the new/seen/answered counters, answers and card events. Cards come from cards.json.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Cards {
    private static final List<String> EVENTS = Arrays.asList(
            "seen", "skipped", "answered", "shared", "favorited", "promo_opened");
    private static final List<String> ITEM_TYPES = Arrays.asList(
            "choose_one", "choose_many", "like_dislike", "yes_no", "reaction", "rating");

    private final BoardServer server;
    private final JsonObject seed = Json.seed("cards.json");
    private final Map<Integer, JsonObject> cards = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> blocksById = new HashMap<>();
    private final Map<String, JsonObject> blocksByUuid = new HashMap<>();
    private final Map<Integer, Integer> cardOfBlock = new HashMap<>(); // block id -> card id

    /** Every answer given: {id, user_id, card_id, card_block_id, card_block_uuid, card_block_item_uuid, value, created_at, payload}. */
    private final List<JsonObject> answers = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private int nextAnswerId = 1;
    private final Map<Integer, Set<Integer>> seen = new HashMap<>();
    private final Map<Integer, Set<Integer>> skipped = new HashMap<>();
    private final Map<Integer, Set<Integer>> favorited = new HashMap<>();
    private final Map<Integer, Set<Integer>> answered = new HashMap<>();

    Cards(BoardServer server) {
        this.server = server;
        for (JsonElement c : Json.arr(seed, "cards")) {
            JsonObject card = c.getAsJsonObject();
            int cardId = Json.integer(card, "id", -1);
            cards.put(cardId, card);
            for (JsonElement b : Json.arr(card, "card_blocks")) {
                JsonObject block = b.getAsJsonObject();
                blocksById.put(Json.integer(block, "id", -1), block);
                blocksByUuid.put(Json.str(block, "uuid"), block);
                cardOfBlock.put(Json.integer(block, "id", -1), cardId);
            }
        }
    }

    void register(Http.Router r) {
        r.add("GET", "/cards/categories", req -> {
            server.accounts.requireUser(req);
            return Http.Res.json(Json.arr(seed, "categories"));
        });
        r.add("GET", "/cards/list", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject card : visible(user, req.queryInt("category", 0))) {
                int id = Json.integer(card, "id", -1);
                if (!has(answered, user, id) && !has(skipped, user, id)) {
                    out.add(present(card, user, null));
                }
            }
            return Http.Res.json(Json.page(out, req.queryInt("offset", 0), limit(req)));
        });
        r.add("GET", "/cards/view", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            JsonObject card = cards.get(req.queryInt("card_value_id", -1));
            if (card == null || !isVisible(card, user)) {
                throw Http.fail(404, "no such card");
            }
            int id = Json.integer(card, "id", -1);
            return Http.Res.json(present(card, user, has(answered, user, id) ? results(card, user) : null));
        });
        r.add("GET", "/cards/user-results", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject card : visible(user, req.queryInt("category", 0))) {
                if (has(answered, user, Json.integer(card, "id", -1))) {
                    out.add(present(card, user, results(card, user)));
                }
            }
            return Http.Res.json(Json.page(out, req.queryInt("offset", 0), limit(req)));
        });
        r.add("GET", "/cards/community-results", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject card : visible(user, req.queryInt("category", 0))) {
                JsonObject results = results(card, user);
                if (results.getAsJsonArray("statistics").size() > 0 && answerCount(card) > 0) {
                    out.add(present(card, user, results));
                }
            }
            return Http.Res.json(Json.page(out, req.queryInt("offset", 0), limit(req)));
        });
        r.add("GET", "/cards/statistic", req -> {
            Accounts.User user = server.accounts.requireUser(req);
            int fresh = 0;
            for (JsonObject card : visible(user, 0)) {
                int id = Json.integer(card, "id", -1);
                if (!has(seen, user, id) && !has(answered, user, id) && !has(skipped, user, id)) {
                    fresh++;
                }
            }
            JsonArray stats = new JsonArray();
            stats.add(Json.object("stat_name", "new", "stat_count", fresh));
            stats.add(Json.object("stat_name", "seen", "stat_count", set(seen, user).size()));
            stats.add(Json.object("stat_name", "answered", "stat_count", set(answered, user).size()));
            return Http.Res.json(stats);
        });
        r.add("POST", "/cards/answers", this::submitAnswers);
        r.add("POST", "/cards/event", this::cardEvent);
    }

    /** A card category {id, name}, or null. */
    JsonObject category(int id) {
        for (JsonElement c : Json.arr(seed, "categories")) {
            if (Json.integer(c.getAsJsonObject(), "id", -1) == id) {
                return c.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    /** {answered, saved (favorited), viewed (seen)} counts of a user, for the profile. */
    int[] profileCounters(Accounts.User user) {
        return new int[]{set(answered, user).size(), set(favorited, user).size(), set(seen, user).size()};
    }

    private static int limit(Http.Req req) {
        int limit = req.queryInt("limit", 20);
        return limit <= 0 ? 20 : limit;
    }

    private boolean isVisible(JsonObject card, Accounts.User user) {
        JsonElement group = card.get("access_group");
        return group == null || group.isJsonNull() || user.accessGroups.contains(group.getAsInt());
    }

    private List<JsonObject> visible(Accounts.User user, int category) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject card : cards.values()) {
            if (isVisible(card, user)
                    && (category <= 0 || Json.integer(Json.obj(card, "category"), "id", -1) == category)) {
                out.add(card);
            }
        }
        return out;
    }

    /** The card as sent to a user: seed fields without the server-only ones, "seen" and "results". */
    private JsonObject present(JsonObject card, Accounts.User user, JsonObject results) {
        JsonObject out = card.deepCopy();
        out.remove("results_status");
        out.remove("access_group");
        out.addProperty("seen", has(seen, user, Json.integer(card, "id", -1)));
        out.add("results", results);
        return out;
    }

    private int answerCount(JsonObject card) {
        int n = 0;
        for (JsonObject a : answers) {
            if (Json.integer(a, "card_id", -1) == Json.integer(card, "id", -1)) {
                n++;
            }
        }
        return n;
    }

    /**
     * CardResponse: the user's answers to the card and, unless the card's results_status hides them
     * ("never", or "pending" before period_end), statistics over all answers.
     */
    private JsonObject results(JsonObject card, Accounts.User user) {
        int cardId = Json.integer(card, "id", -1);
        String status = Json.str(card, "results_status") == null ? "instant" : Json.str(card, "results_status");
        String availableAt = "pending".equals(status) ? Json.str(card, "period_end") : null;
        boolean showStats = "instant".equals(status)
                || ("pending".equals(status) && availableAt != null && parseDate(availableAt) <= System.currentTimeMillis());
        JsonArray mine = new JsonArray();
        for (JsonObject a : answers) {
            if (Json.integer(a, "card_id", -1) == cardId && Json.integer(a, "user_id", -1) == user.id) {
                JsonObject copy = a.deepCopy();
                copy.remove("user_id");
                copy.remove("card_id");
                mine.add(copy);
            }
        }
        JsonArray statistics = new JsonArray();
        if (showStats) {
            for (JsonElement b : Json.arr(card, "card_blocks")) {
                JsonObject stat = blockStatistic(b.getAsJsonObject());
                if (stat != null) {
                    statistics.add(stat);
                }
            }
        }
        return Json.object("card_entity_id", cardId, "status", status, "available_at", availableAt,
                "answer", mine, "statistics", statistics);
    }

    /** Counts and percentages per item (percent of the block's respondents), and the average for rating and range. */
    private JsonObject blockStatistic(JsonObject block) {
        String type = Json.str(block, "type");
        if (!ITEM_TYPES.contains(type) && !"scale_range".equals(type)) {
            return null;
        }
        String uuid = Json.str(block, "uuid");
        int blockId = Json.integer(block, "id", -1);
        Set<Integer> respondents = new HashSet<>();
        Map<String, Integer> counts = new HashMap<>();
        double sum = 0;
        int valued = 0;
        for (JsonObject a : answers) {
            if (Json.integer(a, "card_block_id", -1) != blockId) {
                continue;
            }
            respondents.add(Json.integer(a, "user_id", -1));
            String item = Json.str(a, "card_block_item_uuid");
            if (item != null) {
                counts.put(item, counts.containsKey(item) ? counts.get(item) + 1 : 1);
            }
            Double value = numericValue(block, a);
            if (value != null) {
                sum += value;
                valued++;
            }
        }
        JsonArray items = new JsonArray();
        for (JsonElement i : Json.arr(block, "card_block_items")) {
            String itemUuid = Json.str(i.getAsJsonObject(), "uuid");
            int count = counts.containsKey(itemUuid) ? counts.get(itemUuid) : 0;
            double percent = respondents.isEmpty() ? 0 : Math.round(count * 1000.0 / respondents.size()) / 10.0;
            items.add(Json.object("card_block_item_uuid", itemUuid, "card_block_uuid", uuid,
                    "count", count, "percentage", percent));
        }
        boolean averaged = "rating".equals(type) || "scale_range".equals(type);
        String avg = averaged && valued > 0 ? String.format(Locale.ROOT, "%.1f", sum / valued) : "";
        return Json.object("card_block_uuid", uuid, "avg_value", avg, "card_block_items", items);
    }

    /** The number an answer stands for: its value, or for rating the item's position (1-based). */
    private static Double numericValue(JsonObject block, JsonObject answer) {
        String value = Json.str(answer, "value");
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        if ("rating".equals(Json.str(block, "type"))) {
            JsonArray items = Json.arr(block, "card_block_items");
            for (int i = 0; i < items.size(); i++) {
                if (Json.str(items.get(i).getAsJsonObject(), "uuid").equals(Json.str(answer, "card_block_item_uuid"))) {
                    return (double) (i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Takes a list of block answers ({card_block_id | card_block_uuid, card_block_item_uuid, value,
     * payload{comment}}; the older {content_block_uuid, item_uuid, value} form too). The app's placeholders
     * ("isValid": false, no block, or no item / value / comment) are skipped. Earlier answers of the user to
     * the same card are replaced. Answers the CardResponse of the (first) card answered.
     */
    private Http.Res submitAnswers(Http.Req req) {
        Accounts.User user = server.accounts.requireUser(req);
        JsonElement body = req.json();
        JsonArray list = body.isJsonArray() ? body.getAsJsonArray()
                : body.isJsonObject() ? Json.arr(body.getAsJsonObject(), "answers") : new JsonArray();
        List<JsonObject> accepted = new ArrayList<>();
        Integer firstCard = null;
        String now = dateFormat().format(new java.util.Date());
        for (JsonElement e : list) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject();
            String item = Json.text(a, "card_block_item_uuid") != null ? Json.text(a, "card_block_item_uuid")
                    : Json.text(a, "item_uuid");
            String value = Json.str(a, "value") != null ? Json.str(a, "value") : Json.str(a, "file");
            JsonObject payload = Json.obj(a, "payload");
            String comment = payload == null ? null : Json.text(payload, "comment");
            int blockId = Json.integer(a, "card_block_id", -1);
            String blockUuid = Json.text(a, "card_block_uuid") != null ? Json.text(a, "card_block_uuid")
                    : Json.text(a, "content_block_uuid");
            // the app's placeholders for blocks left unanswered: flagged invalid, naming no block, or empty
            if ((a.has("isValid") && !Json.bool(a, "isValid")) || (blockId < 0 && blockUuid == null)
                    || (item == null && (value == null || value.trim().isEmpty()) && comment == null)) {
                continue;
            }
            JsonObject block = blocksById.get(blockId);
            if (block == null && blockUuid != null) {
                block = blocksByUuid.get(blockUuid);
            }
            if (block == null) {
                throw Http.fail(400, "unknown card block " + (blockUuid != null ? blockUuid : blockId));
            }
            int cardId = cardOfBlock.get(Json.integer(block, "id", -1));
            if (!isVisible(cards.get(cardId), user)) {
                throw Http.fail(404, "no such card");
            }
            validate(block, item, value, comment);
            if (firstCard == null) {
                firstCard = cardId;
            }
            JsonObject kept = Json.object("id", 0, "user_id", user.id, "card_id", cardId,
                    "card_block_id", Json.integer(block, "id", -1), "card_block_uuid", Json.str(block, "uuid"),
                    "card_block_item_uuid", item, "value", value, "created_at", now,
                    "payload", Json.object("comment", comment));
            accepted.add(kept);
        }
        if (accepted.isEmpty()) {
            throw Http.fail(400, "no answers");
        }
        Set<Integer> cardsAnswered = new HashSet<>();
        for (JsonObject a : accepted) {
            cardsAnswered.add(Json.integer(a, "card_id", -1));
        }
        answers.removeIf(a -> Json.integer(a, "user_id", -1) == user.id
                && cardsAnswered.contains(Json.integer(a, "card_id", -1)));
        for (JsonObject a : accepted) {
            a.addProperty("id", nextAnswerId++);
            answers.add(a);
        }
        set(answered, user).addAll(cardsAnswered);
        return Http.Res.json(results(cards.get(firstCard), user));
    }

    private static void validate(JsonObject block, String item, String value, String comment) {
        String type = Json.str(block, "type");
        String uuid = Json.str(block, "uuid");
        boolean itemKnown = false;
        for (JsonElement i : Json.arr(block, "card_block_items")) {
            itemKnown |= Json.str(i.getAsJsonObject(), "uuid").equals(item);
        }
        if (item != null && !itemKnown) {
            throw Http.fail(400, "unknown item " + item + " of block " + uuid);
        }
        boolean hasValue = value != null && !value.trim().isEmpty();
        if (Arrays.asList("like_dislike", "yes_no", "reaction", "rating").contains(type) && item == null) {
            throw Http.fail(400, "block " + uuid + " needs an item");
        }
        if (("choose_one".equals(type) || "choose_many".equals(type)) && item == null) {
            // a custom option arrives as a value without an item
            if (!hasValue || !Json.bool(Json.obj(block, "data"), "has_custom_option")) {
                throw Http.fail(400, "block " + uuid + " needs an item");
            }
        }
        if ("scale_range".equals(type)) {
            JsonObject data = Json.obj(block, "data");
            double v;
            try {
                v = Double.parseDouble(hasValue ? value.trim() : "x");
            } catch (NumberFormatException e) {
                throw Http.fail(400, "block " + uuid + " needs a number");
            }
            if (v < Json.number(data, "min", v) || v > Json.number(data, "max", v)) {
                throw Http.fail(400, "value of block " + uuid + " is out of range");
            }
        }
        if ("input".equals(type) && !hasValue) {
            throw Http.fail(400, "block " + uuid + " needs a text");
        }
        if ("upload".equals(type) && !hasValue && comment == null) {
            throw Http.fail(400, "block " + uuid + " needs an image link or a comment");
        }
        if (Arrays.asList("info", "image", "video").contains(type)) {
            throw Http.fail(400, "block " + uuid + " takes no answer");
        }
    }

    /** A card event {card_id, event, reason{skip_reason, skip_comment}}. */
    private Http.Res cardEvent(Http.Req req) {
        Accounts.User user = server.accounts.requireUser(req);
        JsonObject body = req.jsonObject();
        int cardId;
        try {
            cardId = Integer.parseInt(String.valueOf(Json.str(body, "card_id")).trim());
        } catch (NumberFormatException e) {
            throw Http.fail(400, "card_id is required");
        }
        JsonObject card = cards.get(cardId);
        if (card == null || !isVisible(card, user)) {
            throw Http.fail(404, "no such card");
        }
        String event = Json.str(body, "event");
        if (!EVENTS.contains(event)) {
            throw Http.fail(400, "unknown event " + event);
        }
        if ("seen".equals(event)) {
            set(seen, user).add(cardId);
        } else if ("skipped".equals(event)) {
            set(skipped, user).add(cardId);
        } else if ("favorited".equals(event)) {
            set(favorited, user).add(cardId);
        }
        JsonObject kept = body.deepCopy();
        kept.addProperty("user_id", user.id);
        kept.addProperty("created_at", Json.iso(System.currentTimeMillis()));
        events.add(kept);
        return Http.Res.json(Json.success());
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> map, Accounts.User user) {
        Set<Integer> s = map.get(user.id);
        if (s == null) {
            s = new HashSet<>();
            map.put(user.id, s);
        }
        return s;
    }

    private static boolean has(Map<Integer, Set<Integer>> map, Accounts.User user, int cardId) {
        return set(map, user).contains(cardId);
    }

    /** The cards' dates as the app parses them ("2027-12-31T00:00:00+0000"): periods, answers, results. */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static long parseDate(String s) {
        try {
            return dateFormat().parse(s).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
