// Stand-in for Stetho (not served here; types only): no dumpapp plugins exist here, so the default provider
// supplies an empty list.
package com.facebook.stetho;

import android.content.Context;

import com.facebook.stetho.dumpapp.DumperPlugin;

import java.util.Collections;

public final class Stetho {

    private Stetho() {
    }

    public static DumperPluginsProvider defaultDumperPluginsProvider(final Context context) {
        return new DumperPluginsProvider() {
            @Override
            public Iterable<DumperPlugin> get() {
                // Empty, unlike Stetho's built-in plugins.
                return Collections.<DumperPlugin>emptyList();
            }
        };
    }
}
