package pro.theboard.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.text.Normalizer;
import java.util.UUID;

import pro.theboard.BoardApp;
import pro.theboard.storage.Account;

public class ApplicationUtil {

    private static final String APP_VERSION = "2.8.1";
    /** The setting that points every server the app talks to at one address, e.g. a local stand-in. */
    public static final String SERVER_URL_PROPERTY = "board.server.url";

    /** The given base URL, or the server that the board.server.url setting names. */
    public static String getServerUrl(String url) {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        return server == null || server.isEmpty() ? url : server;
    }

    /** The application id sent as x-board-appid. */
    public static String getApiKEY() {
        return getPackageName();
    }

    public static String getPackageName() {
        return BoardApp.Companion.getContext().getPackageName();
    }

    public static String getUserAgentString() {
        // Header values must be ASCII (OkHttp refuses others): "Hyvinkää" goes as "Hyvinkaa".
        return Normalizer.normalize(BoardApp.Companion.getApplicationName() + "/" + APP_VERSION
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")", Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
    }

    /** Makes a new unique id for this installation and stores it. */
    public static String generateDeviceId() {
        String deviceId = UUID.randomUUID().toString();
        Account.getUserProfile().saveDeviceID(deviceId);
        return deviceId;
    }

    public static void openNotificationSettings(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
        }
        activity.startActivity(intent);
    }

    /** Distance per millisecond of a gesture, in pixels. */
    public static float calculateVelocity(float dx, float dy, long eventTime, long downTime) {
        long duration = Math.max(1, eventTime - downTime);
        return (float) Math.sqrt(dx * dx + dy * dy) / duration;
    }
}
