// Stand-in for Crashlytics Answers (not served here): keeps logged events in memory and writes them to android.util.Log; nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Kept here, never sent as by Answers.
     */
    public void logCustom(CustomEvent event) {
        synchronized (events) {
            events.add(event);
        }
        Log.i(TAG, "logCustom " + event);
    }
}
