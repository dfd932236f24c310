/*
 * Inflates a menu resource through a wrapped MenuInflater, or through the framework's own
 * inflation when none was given, then hands the id and filled menu to ALInternal's singleton.
 */
package com.sydalio.android;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

final class MenuInflaterWrapper extends MenuInflater {

    /**
     * Null when built with the one-argument constructor, which makes inflate fall back to super.
     */
    MenuInflater delegate;

    public MenuInflaterWrapper(Context context, MenuInflater delegate) {
        super(context);
        this.delegate = delegate;
    }

    public MenuInflaterWrapper(Context context) {
        super(context);
    }

    @Override
    public final void inflate(int menuResId, Menu menu) {
        if (delegate != null) {
            delegate.inflate(menuResId, menu);
        } else {
            super.inflate(menuResId, menu);
        }
        // Runs after inflation, so the menu passed on already holds the inflated items.
        ALInternal.getInstance().updateMenu(menuResId, menu, true);
    }

}
