package pro.theboard.utils;

import android.content.Context;
import android.location.Address;
import android.provider.Settings;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lapioworks.cards.R;
import com.sydalio.android.Sydalio;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import pro.theboard.BoardApp;

/**
 * Location settings requests, reverse geocoding through the Google Geocoding web service when the
 * device has no geocoder, and the device's location mode.
 */
public class GeocoderUtil {

    /**
     * The base address is passed through ApplicationUtil.getServerUrl, and the request goes to
     * whatever that returns.
     */
    private static final String GEOCODE_SERVER = "https://maps.googleapis.com/";

    /**
     * Created on first use by getHttpClient and then shared by every geocoding request.
     */
    private static OkHttpClient httpClient;

    /**
     * A settings request for high-accuracy updates every interval ms, at most every fastest ms,
     * after a move of at least displacement metres.
     */
    public static LocationSettingsRequest createLocationRequest(long interval, long fastest, float displacement) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(interval)
                .setFastestInterval(fastest)
                .setSmallestDisplacement(displacement);
        return new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
    }

    /**
     * The first address the web service gives for the point, in the app's language; null when it
     * knows none.
     *
     * @throws IOException when the service cannot be reached or answers with an error
     */
    public static Address getFromWebLocation(LatLng location) throws IOException {
        Locale locale = LocaleUtil.getLocaleCurrent();
        HttpUrl url = HttpUrl.get(ApplicationUtil.getServerUrl(GEOCODE_SERVER)).newBuilder()
                .addPathSegments("maps/api/geocode/json")
                .addQueryParameter("latlng", String.format(Locale.ENGLISH, "%f,%f", location.latitude, location.longitude))
                .addQueryParameter("language", locale.getLanguage())
                .addQueryParameter("key", Sydalio.getStringNoDefaultValue(
                        BoardApp.Companion.getContext(), R.string.google_map_api_key))
                .build();

        // The try block closes the response, which frees its connection, also when one of the
        // exceptions below is thrown.
        try (Response response = getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Geocoding failed with HTTP " + response.code());
            }
            JsonObject json;
            try {
                // getAsJsonObject throws IllegalStateException when the top value is an array or a
                // primitive. Both failures become IOException, so callers handle a single type.
                json = JsonParser.parseString(body.string()).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new IOException("Geocoding answer is not JSON", e);
            }
            String status = getString(json, "status");
            // ZERO_RESULTS is a valid answer that has no address, so it gives null rather than an
            // error.
            if ("ZERO_RESULTS".equals(status)) {
                return null;
            }
            if (!"OK".equals(status)) {
                // When error_message is absent, the text reads "null".
                throw new IOException("Geocoding status " + status + ": " + getString(json, "error_message"));
            }
            JsonArray results = json.getAsJsonArray("results");
            if (results == null || results.size() == 0) {
                return null;
            }
            // Only the first result is converted; any others are ignored.
            return toAddress(results.get(0).getAsJsonObject(), location, locale);
        }
    }

    private static Address toAddress(JsonObject result, LatLng location, Locale locale) {
        // The coordinates are the queried point, not the position the service gives for the
        // result.
        Address address = new Address(locale);
        address.setLatitude(location.latitude);
        address.setLongitude(location.longitude);
        String formatted = getString(result, "formatted_address");
        if (formatted != null) {
            address.setAddressLine(0, formatted);
        }
        JsonArray components = result.getAsJsonArray("address_components");
        if (components != null) {
            for (JsonElement element : components) {
                JsonObject component = element.getAsJsonObject();
                JsonArray types = component.getAsJsonArray("types");
                String longName = getString(component, "long_name");
                String shortName = getString(component, "short_name");
                if (types == null) {
                    continue;
                }
                // A component may list several types, and each known type sets its field. A later
                // component of the same type overwrites an earlier one.
                for (JsonElement type : types) {
                    switch (type.getAsString()) {
                        case "street_number":
                            address.setSubThoroughfare(longName);
                            break;
                        case "route":
                            address.setThoroughfare(longName);
                            break;
                        case "locality":
                            address.setLocality(longName);
                            break;
                        case "sublocality":
                            address.setSubLocality(longName);
                            break;
                        case "administrative_area_level_1":
                            address.setAdminArea(longName);
                            break;
                        case "administrative_area_level_2":
                            address.setSubAdminArea(longName);
                            break;
                        case "country":
                            address.setCountryName(longName);
                            // For a country, short_name is its two-letter code and long_name is
                            // its name.
                            address.setCountryCode(shortName);
                            break;
                        case "postal_code":
                            address.setPostalCode(longName);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return address;
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // A missing member and a JSON null both give null. getAsString on a JSON null would throw
        // instead.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two clients.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * The device's location mode, one of Settings.Secure.LOCATION_MODE_*; LOCATION_MODE_OFF when
     * it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getLocationMode(Context context) {
        try {
            // LOCATION_MODE is deprecated on newer Android, hence the suppression. A missing
            // setting counts as OFF.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return Settings.Secure.LOCATION_MODE_OFF;
        }
    }
}
