// Stand-in for the Sydalio localisation SDK (not served here): static facade that sets texts, hints and menu titles from the app's own string resources (no remote translations).
package com.sydalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Entry point of the SDK. {@link #init} must be called first (from Application.onCreate); the
 * string lookups without a Context argument use the application context stored there.
 */
public final class Sydalio {

    private Sydalio() {
    }

    /** Stores the application context and reads the SDK settings from the manifest meta-data. */
    public static void init(Application application) {
        SydalioLog.loadSettings(application);
        ALInternal.getInstance().setContext(application.getApplicationContext());
        SydalioLog.info("Sydalio initialised for %s", application.getPackageName());
    }

    /**
     * Brings the texts up to date and reports to {@code context} (or its application) when it
     * implements {@link SydalioCallback}. Texts come from the app's resources, which are always
     * current, so the report is immediate and successful.
     */
    public static void update(Context context) {
        ALInternal internal = ALInternal.getInstance();
        if (internal.getContext() == null && context != null) {
            internal.setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        SydalioCallback callback = null;
        if (context instanceof SydalioCallback) {
            callback = (SydalioCallback) context;
        } else if (context != null && context.getApplicationContext() instanceof SydalioCallback) {
            callback = (SydalioCallback) context.getApplicationContext();
        }
        if (callback != null) {
            callback.onLocalizeFinished(true);
        } else {
            SydalioLog.debug("update: no SydalioCallback to report to");
        }
    }

    /** Re-reads the current locale, e.g. after a configuration change. */
    public static void updateLocaleSettings() {
        ALInternal.getInstance().updateLocale();
    }

    /**
     * Context to use in attachBaseContext. Texts come from the context's own resources, so the
     * context is returned as it is.
     */
    public static Context wrap(Context context) {
        return context;
    }

    /** Touch events are not used by this SDK (no in-app text editing here). */
    public static void dispatchTouchEvent(MotionEvent event, Activity activity) {
    }

    /** The app string {@code id}, or {@code defaultValue} when it is missing or empty. */
    public static String getString(@StringRes int id, String defaultValue) {
        String text = ALInternal.getInstance().getText(id);
        return text != null ? text : defaultValue;
    }

    /** The app string named {@code key}, or {@code defaultValue} when it is missing or empty. */
    public static String getString(String key, String defaultValue) {
        String text = ALInternal.getInstance().getText(key);
        return text != null ? text : defaultValue;
    }

    /** The string {@code id} from the context's resources; throws Resources.NotFoundException if missing. */
    public static String getStringNoDefaultValue(Context context, @StringRes int id) {
        return context.getResources().getString(id);
    }

    /** The string {@code id} from {@code resources}; throws Resources.NotFoundException if missing. */
    public static String getStringNoDefaultValue(Resources resources, @StringRes int id) {
        return resources.getString(id);
    }

    /** The string array {@code id} from {@code resources}. */
    public static String[] getStringArray(Resources resources, @ArrayRes int id) {
        return resources.getStringArray(id);
    }

    public static void setText(TextView view, CharSequence text) {
        if (view == null) {
            SydalioLog.warn("setText: no view for text \"%s\"", text);
            return;
        }
        view.setText(text);
    }

    public static void setText(TextView view, CharSequence text, TextView.BufferType type) {
        if (view == null) {
            SydalioLog.warn("setText: no view for text \"%s\"", text);
            return;
        }
        view.setText(text, type);
    }

    public static void setHint(TextView view, CharSequence hint) {
        if (view == null) {
            SydalioLog.warn("setHint: no view for hint \"%s\"", hint);
            return;
        }
        view.setHint(hint);
    }

    /**
     * Sets the titles of {@code menu}, already inflated from {@code menuRes}, to the texts of the
     * string resources the menu resource names.
     */
    public static void localizeMenu(MenuInflater inflater, @MenuRes int menuRes, Menu menu) {
        ALInternal.getInstance().updateMenu(menuRes, menu, false);
    }
}
