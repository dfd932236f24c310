package pro.theboard.utils;

import android.content.Context;

import com.lapioworks.cards.R;
import com.sydalio.android.Sydalio;

import pro.theboard.utils.extensions.ContextKt;

/**
 * Connectivity and the texts shown for failed account requests.
 */
public class NetworkUtil {

    /**
     * True when the device has a connected network; false without a context.
     */
    public static boolean isNetworkAvailable(Context context) {
        // The null check comes first, so isOnline is never called on a null context.
        return context != null && ContextKt.isOnline(context);
    }

    /**
     * The text for an HTTP error code of an account request; codes with no text of their own get
     * the common network error.
     */
    public static String detectAuthExceptionMessage(int code) {
        // Only 400, 401, 403 and 409 have their own texts. Every other code, including 5xx and 0,
        // gets the network text.
        switch (code) {
            case 400:
                return Sydalio.getString(R.string.login_error_400, "");
            case 401:
                return Sydalio.getString(R.string.login_error_401, "");
            case 403:
                return Sydalio.getString(R.string.login_error_403, "");
            case 409:
                return Sydalio.getString(R.string.login_error_409, "");
            default:
                return Sydalio.getString(R.string.dialog_network_troubles, "");
        }
    }
}
