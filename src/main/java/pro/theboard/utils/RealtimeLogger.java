/*
 * Writes log messages to Firebase Realtime Database through a single lazily created instance, but
 * only while the remote-config flag "logging_enabled" is true. The constructor binds the database
 * and remote-config instances and installs in-app defaults; init() then fetches and activates
 * remote values in the background. Each logEvent call re-reads the flag and pushes a new LogEvent
 * record under the project's root node, in a "logs" branch keyed by the current account's user
 * hash.
 */
package pro.theboard.utils;

import android.util.Log;

import com.sydalio.android.Sydalio;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lapioworks.cards.R;

import java.text.SimpleDateFormat;

import pro.theboard.BoardApp;
import pro.theboard.storage.Account;

/**
 * Writes log events to Firebase Realtime Database when logging is enabled through remote config.
 */
public class RealtimeLogger {

    /**
     * Read once, when the class is first initialized, so the application context must already be
     * available at that point.
     */
    public static final String DB_NAME = Sydalio.getStringNoDefaultValue(BoardApp.Companion.getContext(), R.string.project_id);
    private static final String LOGGER_ENABLED_KEY = "logging_enabled";
    private static RealtimeLogger realtimeLogger;
    private FirebaseDatabase mDatabase;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Private, so getLogger is the only way to get an instance.
     */
    private RealtimeLogger() {
        initLogger();
    }

    private void initLogger() {
        mDatabase = FirebaseDatabase.getInstance();
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        mFirebaseRemoteConfig.setConfigSettings(remoteConfigSettings);
        // Until a fetch is activated, getBoolean returns the value from these XML defaults.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    /**
     * Must be called for remote values to take effect; with the 3600-second minimum interval,
     * repeated calls within an hour may reuse cached values.
     */
    public void init() {
        mFirebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(task -> Log.v(RealtimeLogger.class.getName(),
                        "fetchAndActivate isSuccessful : " + task.isSuccessful()));
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RealtimeLogger getLogger() {
        if (realtimeLogger == null) {
            realtimeLogger = new RealtimeLogger();
        }

        return realtimeLogger;
    }

    /**
     * Read on every event, so a newly activated flag value applies without recreating the logger.
     */
    private boolean isLoggerEnabled() {
        boolean isLoggingEnabled = mFirebaseRemoteConfig.getBoolean(LOGGER_ENABLED_KEY);
        Log.v(RealtimeLogger.class.getName(), "isLoggingEnabled " + isLoggingEnabled);
        return isLoggingEnabled;
    }

    public void logEvent(String log) {
        if (!isLoggerEnabled()) {
            return;
        }
        // Any exception from the account lookup or the write is printed here rather than passed to
        // the caller.
        try {
            // push() creates a new child with a generated key, so entries never overwrite each
            // other.
            mDatabase
                    .getReference(DB_NAME)
                    .child("logs")
                    .child(Account.getCurrentAcount().getUserHash())
                    .push()
                    .setValue(new LogEvent(log));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its public fields become the stored record's fields.
     */
    private static class LogEvent {
        public long time;
        public String message;
        public String dateTime;
        public String version;
        public String fcmSenderId;

        public LogEvent(String message) {
            this.time = System.currentTimeMillis();
            this.message = message;
            this.dateTime = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss").format(time);
            this.fcmSenderId = Sydalio.getStringNoDefaultValue(BoardApp.Companion.getContext().getResources(),R.string.gcm_defaultSenderId);
            // Yields the text "2.8.1(2801)".
            this.version = String.format("%s(%s)", "2.8.1", 2801);
        }
    }
}
