/*
 * Stand-in for Google Places' PlacesClient (not served here): searches the places listed in
 * places.json beside this class (shipped in stubs/, read through the class loader). A query
 * matches a place when every word of it occurs, ignoring case, in the place's name or address;
 * up to five matches are returned in the file's order. Fetching returns the place with the fields
 * asked for. Results come as already-completed Tasks, whose listeners run on the main looper.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlacesClient {

    private static final String PLACES_RESOURCE = "places.json";
    private static final int MAX_PREDICTIONS = 5;

    private static List<Entry> catalogue;

    /** Made by Places.createClient. */
    public PlacesClient() {
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim();
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (!query.isEmpty()) {
            // Each word only has to occur as a plain substring of the lowercased name and address,
            // so "main st" matches an entry "Main Street", and st may sit inside any other word.
            List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).split("\\s+"));
            for (Entry entry : catalogue()) {
                if (predictions.size() == MAX_PREDICTIONS) {
                    break;
                }
                String text = (entry.name + " " + entry.address).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    if (!text.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    predictions.add(new AutocompletePrediction(entry.id, entry.name, entry.address, words));
                }
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Entry entry : catalogue()) {
            if (entry.id.equals(request.getPlaceId())) {
                List<Place.Field> fields = request.getPlaceFields();
                // Only ID, ADDRESS, LAT_LNG and ADDRESS_COMPONENTS are filled in; PLUS_CODE and
                // VIEWPORT are accepted but yield nothing, while the real service returns them
                // when the place has them.
                Place place = new Place(
                        fields.contains(Place.Field.ID) ? entry.id : null,
                        fields.contains(Place.Field.ADDRESS) ? entry.address : null,
                        fields.contains(Place.Field.LAT_LNG) ? entry.latLng : null,
                        fields.contains(Place.Field.ADDRESS_COMPONENTS) ? entry.components : null);
                return Tasks.forResult(new FetchPlaceResponse(place));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                "NOT_FOUND: no place with id " + request.getPlaceId())));
    }

    private static synchronized List<Entry> catalogue() {
        if (catalogue == null) {
            catalogue = Collections.unmodifiableList(load());
        }
        return catalogue;
    }

    /**
     * A missing or malformed list throws straight out of the calling method on first use, rather
     * than arriving as a failed Task, which is how the real client reports its errors.
     */
    private static List<Entry> load() {
        InputStream in = PlacesClient.class.getResourceAsStream(PLACES_RESOURCE);
        if (in == null) {
            throw new IllegalStateException("The stand-in Places list "
                    + PlacesClient.class.getPackage().getName().replace('.', '/') + "/"
                    + PLACES_RESOURCE + " is not on the class path");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                entries.add(new Entry(array.getJSONObject(i)));
            }
            return entries;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the stand-in Places list", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }

    /** One place of the list: "Street 1, 05800 Town, Country" is its address. */
    private static final class Entry {
        final String id;
        final String name;
        final String address;
        final LatLng latLng;
        final AddressComponents components;

        Entry(JSONObject json) throws JSONException {
            id = json.getString("id");
            name = json.getString("name");
            String street = json.getString("street");
            String postalCode = json.getString("postalCode");
            String locality = json.getString("locality");
            String country = json.getString("country");
            address = street + ", " + postalCode + " " + locality + ", " + country;
            latLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
            // The whole street, house number included, becomes one route component, whereas Google
            // Places gives the house number its own street_number component.
            components = AddressComponents.newInstance(Arrays.asList(
                    new AddressComponent(street, Collections.singletonList("route")),
                    new AddressComponent(postalCode, Collections.singletonList("postal_code")),
                    new AddressComponent(locality, Arrays.asList("locality", "political")),
                    new AddressComponent(country, Arrays.asList("country", "political"))));
        }
    }
}
