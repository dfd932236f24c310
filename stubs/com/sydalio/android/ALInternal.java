// Stand-in for the Sydalio localisation SDK (not served here): internal state (application context, locale) and the text/menu lookups behind Sydalio.
package com.sydalio.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.Menu;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

/**
 * Singleton holding the application context set by {@link Sydalio#init}. There are no remote
 * translations here: every text is read from the app's own resources.
 */
final class ALInternal {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static final ALInternal INSTANCE = new ALInternal();

    private volatile Context appContext;
    private volatile Locale locale;

    private ALInternal() {
    }

    static ALInternal getInstance() {
        return INSTANCE;
    }

    void setContext(Context context) {
        appContext = context;
        updateLocale();
    }

    Context getContext() {
        return appContext;
    }

    /** Re-reads the locale of the application's current configuration; returns true if it changed. */
    boolean updateLocale() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        Locale current = currentLocale(context.getResources());
        Locale previous = locale;
        locale = current;
        if (current != null && !current.equals(previous)) {
            SydalioLog.info("Locale set to %s", current);
            return true;
        }
        return false;
    }

    private static Locale currentLocale(Resources resources) {
        if (resources.getConfiguration().getLocales().isEmpty()) {
            return Locale.getDefault();
        }
        return resources.getConfiguration().getLocales().get(0);
    }

    /**
     * The text of the string resource {@code id} in the application context, or null when there
     * is no context, no such resource or the resource is empty.
     */
    String getText(int id) {
        Context context = appContext;
        if (context == null) {
            SydalioLog.error("Sydalio.init was not called; string resource 0x%08x cannot be read", id);
            return null;
        }
        try {
            String text = context.getResources().getString(id);
            return text.isEmpty() ? null : text;
        } catch (Resources.NotFoundException e) {
            SydalioLog.warn("String resource 0x%08x not found", id);
            return null;
        }
    }

    /** Same as {@link #getText(int)}, with the resource named by its entry name. */
    String getText(String key) {
        Context context = appContext;
        if (context == null) {
            SydalioLog.error("Sydalio.init was not called; string '%s' cannot be read", key);
            return null;
        }
        if (key == null || key.isEmpty()) {
            return null;
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            SydalioLog.warn("String resource '%s' not found", key);
            return null;
        }
        return getText(id);
    }

    /**
     * Sets the title of every item of {@code menu} that the menu resource {@code menuResId}
     * declares with an android:id and a string resource android:title to that string's text.
     * Items missing from the menu, or whose text cannot be found, are left as they are.
     *
     * @param fromInflater true when called right after inflation by MenuInflaterWrapper (only
     *                     used in the log message)
     */
    void updateMenu(int menuResId, Menu menu, boolean fromInflater) {
        if (menu == null) {
            SydalioLog.warn("updateMenu: no menu given for menu resource 0x%08x", menuResId);
            return;
        }
        Context context = appContext;
        if (context == null) {
            SydalioLog.error("Sydalio.init was not called; menu 0x%08x left unchanged", menuResId);
            return;
        }
        int updated = 0;
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(menuResId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                int itemId = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
                int titleId = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                if (itemId == 0 || titleId == 0) {
                    continue;
                }
                MenuItem item = menu.findItem(itemId);
                String title = item == null ? null : getText(titleId);
                if (title != null) {
                    item.setTitle(title);
                    updated++;
                }
            }
        } catch (Exception e) {
            SydalioLog.error("Menu resource 0x%08x could not be read: %s", menuResId, e);
            return;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        SydalioLog.debug("Menu 0x%08x: %d item titles updated (from inflater: %s)", menuResId, updated, fromInflater);
    }
}
