package pro.theboard.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.sydalio.android.Sydalio;
import com.google.android.gms.maps.model.LatLng;
import com.lapioworks.cards.R;

import java.util.Locale;

import pro.theboard.network.data.models.feedback.Location;

public class LocationUtil {

    private static final String MAP_URL_PATTERN = "?q=";

    /**
     * Open card location on Google Map
     *
     * @param context {@link Context}
     * @param location {@link Location}
     */
    public static void openLocationOnGoogleMap(Context context, Location location) {
        // Returns without any feedback when the context, the location or its coordinates are
        // missing.
        if (location == null
                || context == null
                || location.getLatLng() == null) {
            return;
        }

        // Locale.ENGLISH keeps '.' as the decimal mark, so 50.45, 30.52 becomes
        // "geo:50.450000,30.520000"; a comma-decimal locale would produce an unparseable geo URI.
        StringBuilder sbUri = new StringBuilder()
                .append(String.format(Locale.ENGLISH,"geo:%f,%f", location.getLat(), location.getLon()));

        // The address is appended as is after "?q=", so the map app searches for it at the given
        // coordinates.
        if (!TextUtils.isEmpty(location.getAddress())) {
            sbUri.append(MAP_URL_PATTERN).append(location.getAddress());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sbUri.toString()));
        // Starting an ACTION_VIEW intent with no matching activity throws
        // ActivityNotFoundException, so a handler is checked for first and an error toast is shown
        // otherwise.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            new ToastBuilder()
                    .setCustomView(context, R.layout.item_toast)
                    .setMessage(Sydalio.getString(R.string.no_activity_found, ""))
                    .setDuration(Toast.LENGTH_SHORT)
                    .setImage(R.drawable.ic_error)
                    .build()
                    .show();
        }
    }

    /**
     * Compare locations coordinates to ensure which user has selected location which was previously
     * in map.
     *
     * @param firstLoc {@link LatLng}
     * @param secondLoc {@link LatLng}
     * @return true if location coordinates are equals to each other by 4 decimal places after comma
     */
    public static boolean isLocationEquals(LatLng firstLoc, LatLng secondLoc) {
        if (firstLoc != null && secondLoc != null) {
            // Scaling by 10000 and flooring compares coordinates truncated to 4 decimals: 50.45017
            // and 50.45019 both give 504501 and match. Points closer than 0.0001 can still differ
            // if they straddle a multiple of 0.0001.
            boolean isLatitudeEquals = Math.floor(firstLoc.latitude * 10000)
                    == Math.floor(secondLoc.latitude * 10000);

            boolean isLongitudeEquals = Math.floor(firstLoc.longitude * 10000)
                    == Math.floor(secondLoc.longitude * 10000);

            return isLatitudeEquals && isLongitudeEquals;
        }

        // Either argument being null, including both, counts as not equal.
        return false;
    }

    /**
     * @return address parts joined with ", ", or the coordinates if no address part is known
     */
    public static String composeAddressString(Address address) {
        // The address must not be null. An empty thoroughfare makes the sub-thoroughfare the first
        // part.
        StringBuilder sbAddress = null;
        if (!TextUtils.isEmpty(address.getThoroughfare())) {
            sbAddress = new StringBuilder(address.getThoroughfare());
        } else {
            sbAddress = new StringBuilder();
        }

        appendText(sbAddress, address.getSubThoroughfare());
        appendText(sbAddress, address.getLocality());
        appendText(sbAddress, address.getAdminArea());
        appendText(sbAddress, address.getCountryName());

        // With no known part the result is the coordinates, e.g. "50.45 30.52".
        if (sbAddress.length() == 0) {
            sbAddress.append(address.getLatitude())
                    .append(" ")
                    .append(address.getLongitude());
        }

        // Parts are joined with bare commas first, then each comma gets a space: "Main St,12,Kyiv"
        // becomes "Main St, 12, Kyiv". Commas inside a part are spaced too.
        return sbAddress.toString().replace(",", ", ");
    }

    private static void appendText(StringBuilder sbAddress, String text) {
        // The separator is added before the text, even when the text is empty, but never twice in
        // a row. With only a thoroughfare the result is "Main St," and then "Main St, ".
        if (sbAddress.length() > 0 && sbAddress.lastIndexOf(",") != sbAddress.length() - 1) {
            sbAddress.append(",");
        }
        if (!TextUtils.isEmpty(text)) {
            sbAddress.append(text);
        }
    }

    /**
     * Checks on custom runtime location permission and global permission, which could be changed in
     * settings.
     *
     * @return true if both runtime ACCESS_COARSE_LOCATION & ACCESS_FINE_LOCATION and global
     * {@link Settings.Secure#LOCATION_MODE} are allowed to access.
     */
    public static boolean checkLocationPermission(Context context) {
        if (context == null) {
            return false;
        }

        // Both the runtime grants and the device location mode must allow access. The mode is read
        // through the application context.
        return checkRuntimePermission(context) && checkGlobalLocationPermission(context.getApplicationContext());
    }

    private static boolean checkRuntimePermission(Context context) {
        int coarsePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        int finePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Coarse alone is not enough; both coarse and fine must be granted.
        return (coarsePermission == PackageManager.PERMISSION_GRANTED
                && finePermission == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean checkGlobalLocationPermission(Context context) {
        return GeocoderUtil.getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF;
    }

}
