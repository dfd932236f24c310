/*
 * Wraps whatever adapter Gson would otherwise use for the requested type, so that reading a
 * response first parses it into a JSON tree and then binds only the part that holds the cards. An
 * "issue_reporting" value is stored in the account settings as a side effect of every read. The
 * subtree is chosen in this order: the whole response if "error" is a non-empty string, then
 * "data.targeted_cards" if it is an array, then "data" if it is an object or array, otherwise the
 * whole object. Writing passes straight to the delegate, and nullSafe maps JSON null to and from a
 * null value.
 */
package pro.theboard.network.internal.gson.adapters;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import pro.theboard.storage.Account;
import pro.theboard.storage.ApplicationSettings;

/**
 * Retrieves card data from /data/ or /data/targeted_cards if changes in response formats
 */
public class OldCardsTypeAdapterFactory implements TypeAdapterFactory {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the delegate is the next adapter for the type
        // and the wrapper does not call itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<T>() {
            @Override public void write(JsonWriter jsonWriter, T object) throws IOException {
                delegate.write(jsonWriter, object);
            }

            @Override public T read(JsonReader jsonReader) throws IOException {
                // The whole value is read into memory once, and every later branch binds from this
                // tree rather than from the stream.
                JsonElement tree = elementAdapter.read(jsonReader);

                if (tree.isJsonObject()) {
                    JsonObject jsonObject = tree.getAsJsonObject();
                    // The setting is stored before the error check, so it is saved even when the
                    // response carries an error.
                    if (jsonObject.has("issue_reporting") && !jsonObject.get("issue_reporting").isJsonNull()) {
                        retrieveReportingSetting(jsonObject.get("issue_reporting"));
                    }

                    if (jsonObject.has("error") && !jsonObject.get("error").isJsonNull()) {
                        // An empty error string falls through to normal unwrapping; for example,
                        // {"error":"","data":[...]} still binds the array, while {"error":"Bad
                        // token"} binds the whole object.
                        if (!TextUtils.isEmpty(jsonObject.get("error").getAsString())) {
                            // Proceed with the original stream if there are errors
                            return delegate.fromJsonTree(tree);
                        }
                    }

                    JsonElement root;
                    // For example, {"data":{"targeted_cards":[...]}} yields the array,
                    // {"data":{"id":1}} yields that data object, {"data":[...]} yields the array,
                    // and a missing or primitive "data" keeps the whole object.
                    if (jsonObject.has("data") && jsonObject.get("data").isJsonObject()
                        && !jsonObject.get("data").isJsonNull()
                    ) {
                        root = jsonObject.get("data");
                        JsonObject dataObject = root.getAsJsonObject();
                        if (dataObject.has("targeted_cards") && dataObject.get("targeted_cards").isJsonArray()) {
                            root = dataObject.getAsJsonArray("targeted_cards");
                        }
                    } else if (jsonObject.has("data") && jsonObject.get("data").isJsonArray()) {
                        root = jsonObject.get("data");
                    } else {
                        root = jsonObject;
                    }

                    // If the delegate rejects the unwrapped root with JsonSyntaxException, for
                    // instance when the type expects an object but gets an array, the full object
                    // is tried once more; other exceptions propagate.
                    try {
                        /** retrieve all data from response or route "/data/targeted cards"*/
                        return delegate.fromJsonTree(root);
                    } catch (JsonSyntaxException e) {
                        // /data/targeted_cards doesn't exists, get all response
                        return delegate.fromJsonTree(jsonObject);
                    }
                } else {
                    // tree is not a JsonObject, e.g. a JsonArray
                    return delegate.fromJsonTree(tree);
                }
            }

            private void retrieveApplicationLanguage(final JsonObject tree) {
                JsonObject styleObject = tree.get("style").getAsJsonObject();
                if (styleObject.has("language")) {
                    JsonPrimitive languageJson = styleObject.getAsJsonPrimitive("language");
                    if (languageJson != null) {
                        String language = languageJson.getAsString();
                        Account.getCurrentAcount().setLanguage(language);
                    }
                }
            }
        }.nullSafe();
    }



    /**
     * Permission to send reports
     */
    private void retrieveReportingSetting(JsonElement jsonElement) {
        // getAsBoolean on a JSON object throws UnsupportedOperationException, which leaves read
        // before any binding happens.
        boolean reportResult = jsonElement.getAsBoolean();
        ApplicationSettings settings = Account.getAccountSettings();
        settings.setPermissionReports(reportResult);
    }
}
