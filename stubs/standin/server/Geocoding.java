// Stand-in for the Google Geocoding web service (not served here): reverse geocoding,
// GET /maps/api/geocode/json?latlng=LAT,LNG, answered from the places the Places stand-in knows
// (com/google/android/libraries/places/api/net/places.json): the nearest one within 500 m, as
// {"status": "OK", "results": [{formatted_address, address_components}]}, or "ZERO_RESULTS".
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
    private static final double MAX_METRES = 500;

    private final JsonArray places;

    Geocoding() {
        InputStream in = Geocoding.class.getResourceAsStream("/com/google/android/libraries/places/api/net/places.json");
        if (in == null) {
            throw new IllegalStateException("places.json of the Places stand-in is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            places = JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read places.json", e);
        }
    }

    void register(Http.Router r) {
        r.add("GET", "/maps/api/geocode/json", req -> {
            String latlng = req.query("latlng");
            String[] parts = latlng == null ? new String[0] : latlng.split(",");
            if (parts.length != 2) {
                return Http.Res.json(Json.object("status", "INVALID_REQUEST", "results", new JsonArray()));
            }
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(parts[0].trim());
                lng = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                return Http.Res.json(Json.object("status", "INVALID_REQUEST", "results", new JsonArray()));
            }
            JsonObject nearest = null;
            double best = MAX_METRES;
            for (JsonElement e : places) {
                JsonObject p = e.getAsJsonObject();
                double d = metres(lat, lng, Json.number(p, "lat", 0), Json.number(p, "lng", 0));
                if (d <= best) {
                    best = d;
                    nearest = p;
                }
            }
            JsonArray results = new JsonArray();
            if (nearest != null) {
                results.add(result(nearest));
            }
            return Http.Res.json(Json.object("status", nearest != null ? "OK" : "ZERO_RESULTS", "results", results));
        });
    }

    private static JsonObject result(JsonObject p) {
        String street = Json.str(p, "street");
        String postalCode = Json.str(p, "postalCode");
        String locality = Json.str(p, "locality");
        String country = Json.str(p, "country");
        JsonArray components = new JsonArray();
        components.add(component(street, street, "route"));
        components.add(component(postalCode, postalCode, "postal_code"));
        components.add(component(locality, locality, "locality"));
        components.add(component(country, country, "country"));
        return Json.object("formatted_address", street + ", " + postalCode + " " + locality + ", " + country,
                "address_components", components);
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        return Json.object("long_name", longName, "short_name", shortName, "types", types);
    }

    /** Distance along the earth's surface (haversine). */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
