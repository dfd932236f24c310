// Stand-in for the app's backend servers (not served here): reverse geocoding in the shape of Google's
// Geocoding web service (GET /maps/api/geocode/json?latlng=LAT,LNG), which the app asks when the device
// has no geocoder answer. It answers with the nearest place of the stand-in Places list
// (com/google/android/libraries/places/api/net/places.json on the class path), or ZERO_RESULTS when no
// place lies within MAX_DISTANCE_KM of the point.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

final class Geocoding {
    private static final String PLACES = "/com/google/android/libraries/places/api/net/places.json";
    private static final double MAX_DISTANCE_KM = 10;
    private static final double EARTH_RADIUS_KM = 6371;

    private final JsonArray places = loadPlaces();

    void register(Http.Router r) {
        r.add("GET", "/maps/api/geocode/json", this::reverse);
    }

    private Http.Res reverse(Http.Req req) {
        // Only latlng is read and no API key is checked, unlike Google, which answers
        // REQUEST_DENIED without a valid key.
        String latlng = req.query("latlng");
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return Http.Res.json(Json.object("status", "INVALID_REQUEST", "error_message",
                    "latlng must be LAT,LNG", "results", new JsonArray()));
        }
        JsonObject nearest = null;
        double best = MAX_DISTANCE_KM;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            double d = distanceKm(lat, lng, Json.number(place, "lat", 0), Json.number(place, "lng", 0));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        JsonArray results = new JsonArray();
        if (nearest != null) {
            // Only the single nearest place within the limit is returned, while Google's reverse
            // geocoding usually answers with several results, from the street address up to the
            // country.
            results.add(result(nearest));
        }
        return Http.Res.json(Json.object("status", results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results));
    }

    /** One result as Google gives it: the formatted address, its components and the place's location. */
    private static JsonObject result(JsonObject place) {
        String street = Json.str(place, "street");
        String postalCode = Json.str(place, "postalCode");
        String locality = Json.str(place, "locality");
        String country = Json.str(place, "country");
        JsonArray components = new JsonArray();
        components.add(component(street, "route"));
        components.add(component(postalCode, "postal_code"));
        components.add(component(locality, "locality", "political"));
        // The country's short_name repeats its long name in this stub, whereas Google gives a
        // two-letter country code as short_name.
        components.add(component(country, "country", "political"));
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", street + ", " + postalCode + " " + locality + ", " + country);
        result.add("address_components", components);
        result.add("geometry", Json.object("location",
                Json.object("lat", Json.number(place, "lat", 0), "lng", Json.number(place, "lng", 0))));
        result.addProperty("place_id", Json.str(place, "id"));
        return result;
    }

    private static JsonObject component(String name, String... types) {
        JsonArray typeList = new JsonArray();
        for (String type : types) {
            typeList.add(type);
        }
        JsonObject c = Json.object("long_name", name, "short_name", name);
        c.add("types", typeList);
        return c;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private static JsonArray loadPlaces() {
        InputStream in = Geocoding.class.getResourceAsStream(PLACES);
        if (in == null) {
            throw new IllegalStateException("the stand-in Places list is not on the class path: " + PLACES);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stand-in Places list", e);
        }
    }
}
