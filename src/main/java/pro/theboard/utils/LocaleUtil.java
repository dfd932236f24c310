package pro.theboard.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import pro.theboard.BoardApp;

/**
 * The locale the app shows its texts and formats its dates in.
 */
public class LocaleUtil {

    /** The device's locale, taken when the app first asks; setLocale(null) returns to it. */
    private static final Locale SYSTEM_LOCALE = Locale.getDefault();

    public static Locale getLocaleCurrent() {
        return Locale.getDefault();
    }

    /**
     * Applies a language such as "fi" or "en_US" to the process and to the app's resources; an
     * empty or null language goes back to the device's locale.
     */
    public static void setLocale(String language) {
        Locale locale = TextUtils.isEmpty(language)
                ? SYSTEM_LOCALE : Locale.forLanguageTag(language.replace('_', '-'));
        // The process default is set first, so getLocaleCurrent and locale-aware formatting follow
        // it.
        Locale.setDefault(locale);
        Resources resources = BoardApp.Companion.getContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
