/*
 * Keeps app configuration and some user data as key-value entries in one private SharedPreferences
 * file, exposed through static getters and setters. init must run first, because it assigns the
 * shared static preferences handle that every other method dereferences. Setters write through a
 * single editor with apply(), so the in-memory value changes at once and the disk write happens in
 * the background. When a key is absent, getters return a default that differs by entry: true for
 * some flags, false for most, and an empty string for text. The device id is filled in lazily from
 * the platform, feedback name and email fall back to ProfileStorage, and home-screen settings are
 * round-tripped as JSON through Gson.
 */
package pro.theboard.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pro.theboard.BoardApp;
import pro.theboard.network.data.models.settings.HomeScreenSettings;

/**
 * Package-private with only static members; the state lives in the preferences file, not in
 * instances.
 */
class ConfigurationStorage {

    /**
     * Each constant's string value is the key under which data is already saved on devices, so
     * changing a value makes the old entry unreachable and the getter falls back to its default.
     */
    private static final String MOVEMENT_PERMISSION = "pro.theboard.hyvinka_movement";
    private static final String LOCATION = "pro.theboard.hyvinka_location";
    private static final String NOTIFICATION = "pro.theboard.hyvinka_notification";
    private static final String FEEDBACK_COMMENTS = "pro.theboard.hyvinka_feedback_comments";
    private static final String IS_ADULT = "pro.theboard.hyvinka_is_aduld";
    private static final String WEBVERSION = "pro.theboard.hyvinka_webversion";
    /**
     * Stays null until init runs; any getter or setter called before that throws
     * NullPointerException.
     */
    private static SharedPreferences mSharedPreferences;
    private static final String PORVO_CASE = "pro.theboard.hyvinka_porvo_case";
    private static final String APPLICATION_LANGUAGE = "pro.theboard.hyvinka_application_language";
    private static final String USER_EMAIL = "pro.theboard.hyvinka_user_email";
    private static final String USER_PHONE_NUMBER = "pro.theboard.hyvinka_phone_number";
    private static final String USER_LAST_NAME = "pro.theboard.hyvinka_user_last_name";
    private static final String USER_FIRST_NAME = "pro.theboard.hyvinka_user_name";
    private static final String SHOW_SKIP_ALERT_DIALOG = "pro.theboard.hyvinka_show_skip_alert_dialog";
    private static final String SHOW_REPORTS = "pro.theboard.hyvinka_show_report_button";
    private static final String USER_ID = "pro.theboard.hyvinka_user_server_id";
    private static final String DEVICE_ID = "pro.theboard.hyvinka_user_unique_id";
    private static final String INCIDENTS_FEED = "pro.theboard.hyvinka_user_incidents_feed";
    private static final String USER_WORK_GROUP = "pro.theboard.hyvinka_work_group";
    private static final String LEADERBOARD = "pro.theboard.hyvinka_home_leaderboard";
    private static final String USER_WORK_EVENTS = "pro.theboard.hyvinka_work_events";
    private static final String RSS = "pro.theboard.hyvinka_rss";
    /**
     * Used as the preferences file name in init, not as an entry key.
     */
    private static final String USER_DATA = "pro.theboard.hyvinka_user_data";
    private static final String UNREAD_CARDS = "pro.theboard.hyvinka_user_unread_cards";
    private static final String NEW_CARD_CONTENT = "pro.theboard.hyvinka_newcardcontent";
    private static final String HOME_SCREEN = "pro.theboard.hyvinka_homescreen";
    private static final String ONBOARDING = "pro.theboard.hyvinka_onboarding";
    private static final String ONBOARDING_PROFILE = "pro.theboard.hyvinka_onboarding_profile";
    private static final String CARDS = "pro.theboard.hyvinka_cards";
    private static final String AUTH_PRIVACY_DIALOG = "pro.theboard.hyvinka_authprivacydialog";
    private static final String FEEDBACK_NAME = "pro.theboard.hyvinka_feedname";
    private static final String FEEDBACK_EMAIL = "pro.theboard.hyvinka_feedemail";
    private static final String HOME_SCREEN_COVER = "pro.theboard.hyvinka_user_cover";
    private static final String HOME_SCREEN_TITLE = "pro.theboard.hyvinka_user_title";
    private static final String HOME_SCREEN_DESCRIPTION =
            "pro.theboard.hyvinka_user_description";
    private static final String HOME_SCREEN_SERVICES = "pro.theboard.hyvinka_user_service";
    private static final String HOME_SCREEN_SOCIALS = "pro.theboard.hyvinka_user_social";

    /**
     * Only the context's getSharedPreferences result is kept, and a second call simply reassigns
     * the same static handle.
     */
    public static void init(final Context context) {
        mSharedPreferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
    }

    static void setPorvoDialogPermission(final boolean enabled) {
        saveBoolean(PORVO_CASE, enabled);
    }

    /**
     * Goes through getBoolean, so an unset entry reads as true. The movement, location and
     * notification flags below behave the same way.
     */
    static boolean getPorvoDialogPermission() {
        return getBoolean(PORVO_CASE);
    }

    static void setPorvoMovementPermission(final boolean enabled) {
        saveBoolean(MOVEMENT_PERMISSION, enabled);
    }

    static boolean isPorvoMovementPermitted() {
        return getBoolean(MOVEMENT_PERMISSION);
    }

    static void saveLocationPreference(final boolean enabled) {
        saveBoolean(LOCATION, enabled);
    }

    static boolean isLocationPermitted() {
        return getBoolean(LOCATION);
    }

    static void saveNotificationPreference(final boolean enabled) {
        saveBoolean(NOTIFICATION, enabled);
    }

    static boolean getNotificationPreference() {
        return getBoolean(NOTIFICATION);
    }

    static void saveIsAdult(final boolean adult) {
        saveBoolean(IS_ADULT, adult);
    }

    /**
     * Reads directly with a false default, unlike the getBoolean helper, so an unset adult flag
     * means not adult.
     */
    static boolean isAdult() {
        return mSharedPreferences.getBoolean(IS_ADULT, false);
    }

    /**
     * Each call opens its own editor and applies one key, so two consecutive saves are two
     * separate writes, not one batch.
     */
    private static void saveBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Defaults to true: callers routed through this helper see a missing key as enabled.
     */
    private static boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, true);
    }

    private static void saveString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * An absent key yields an empty string, never null, which is what the TextUtils.isEmpty checks
     * below rely on.
     */
    private static String getString(String key) {
        return mSharedPreferences.getString(key, "");
    }

    /**
     * Unset means the skip alert dialog is shown, because the default here is true.
     */
    static boolean showSkipAlertDialog() {
        return mSharedPreferences.getBoolean(SHOW_SKIP_ALERT_DIALOG, true);
    }

    static void setPermittionSkipAlertDialog(final boolean show) {
        mSharedPreferences.edit().putBoolean(SHOW_SKIP_ALERT_DIALOG, show).apply();
    }

    static String getApplicationLanguage() {
        return mSharedPreferences.getString(APPLICATION_LANGUAGE, "");
    }

    static void saveApplicationLanguage(final String language) {
        mSharedPreferences.edit().putString(APPLICATION_LANGUAGE, language).apply();
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static void saveCustomerEmail(final String email) {
        mSharedPreferences.edit().putString(USER_EMAIL, email).apply();
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static String getCustomerEmail() {
        return mSharedPreferences.getString(USER_EMAIL, "");
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static String getCustomerFirstName() {
        return mSharedPreferences.getString(USER_FIRST_NAME, "");
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static String getPhoneNumber() {
        return mSharedPreferences.getString(USER_PHONE_NUMBER, "");
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static String getCustomerLastName() {
        return mSharedPreferences.getString(USER_LAST_NAME, "");
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static void saveCustomerFirstName(final String firstName) {
        mSharedPreferences.edit().putString(USER_FIRST_NAME, firstName).apply();
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static void saveCustomerLastName(final String lastName) {
        mSharedPreferences.edit().putString(USER_LAST_NAME, lastName).apply();
    }

    /**
     * use ProfileStorage instead
     */
    @Deprecated
    static void savePhoneNumber(final String phoneNumber) {
        mSharedPreferences.edit().putString(USER_PHONE_NUMBER, phoneNumber).apply();
    }

    /**
     * The Boolean parameter is unboxed for putBoolean, so passing null throws
     * NullPointerException.
     */
    static void savePermittionReports(final Boolean show) {
        mSharedPreferences.edit().putBoolean(SHOW_REPORTS, show).apply();
    }

    static boolean getPermittionReports() {
        return mSharedPreferences.getBoolean(SHOW_REPORTS, false);
    }

    static void saveUserId(final String userId) {
        mSharedPreferences.edit().putString(USER_ID, userId).apply();
    }

    static String getUserId() {
        return mSharedPreferences.getString(USER_ID, "");
    }

    /**
     * Returns the stored id when it is non-empty. Otherwise it reads the platform ANDROID_ID
     * through the application context from BoardApp, caches it, and returns it. A value saved
     * earlier through saveDeviceId takes precedence over the platform id.
     */
    static String getDeviceId() {
        String result = mSharedPreferences.getString(DEVICE_ID, "");
        // isEmpty treats both null and "" as missing, so the platform lookup repeats on every call
        // until a non-empty id is stored.
        if (TextUtils.isEmpty(result)) {
            result = Settings.Secure.getString(BoardApp.Companion.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Caching here means later calls skip the content-resolver lookup.
            saveDeviceId(result);
        }
        return result;
    }

    static void saveDeviceId(final String deviceId) {
        mSharedPreferences.edit().putString(DEVICE_ID, deviceId).apply();
    }

    static void saveIsIncidentFeedPermitted(boolean permitted) {
        mSharedPreferences.edit().putBoolean(INCIDENTS_FEED, permitted).apply();
    }

    static Boolean isIncidentFeedPermitted() {
        return mSharedPreferences.getBoolean(INCIDENTS_FEED, false);
    }

    static Boolean isGroupsEnabled() {
        return mSharedPreferences.getBoolean(USER_WORK_GROUP, false);
    }

    static void saveIsGroupsEnabled(final boolean isGroupsEnabled) {
        mSharedPreferences.edit().putBoolean(USER_WORK_GROUP, isGroupsEnabled).apply();
    }

    static Boolean isEventsEnabled() {
        return mSharedPreferences.getBoolean(USER_WORK_EVENTS, false);
    }

    static void saveEventEnabled(final boolean isEventsEnabled) {
        mSharedPreferences.edit().putBoolean(USER_WORK_EVENTS, isEventsEnabled).apply();
    }

    static Boolean isCommentsPermitted() {
        return mSharedPreferences.getBoolean(FEEDBACK_COMMENTS, false);
    }

    static void saveIsCommentsPermitted(final boolean commentsPermitted) {
        mSharedPreferences.edit().putBoolean(FEEDBACK_COMMENTS, commentsPermitted).apply();
    }

    /**
     * The unread notifications are held as one string under a single key; any splitting into items
     * happens outside this class.
     */
    static void saveUnreadNotification(final String notifications) {
        mSharedPreferences.edit().putString(UNREAD_CARDS, notifications).apply();
    }

    /**
     * Removes the key instead of writing an empty string; getUnreadNotification then returns its
     * "" default.
     */
    static void clearAllUnreadNotification() {
        mSharedPreferences.edit().remove(UNREAD_CARDS).apply();
    }

    static String getUnreadNotification() {
        return mSharedPreferences.getString(UNREAD_CARDS, "");
    }

    static void saveIsRssPermitted(final boolean rssPermitted) {
        mSharedPreferences.edit().putBoolean(RSS, rssPermitted).apply();
    }

    static Boolean isRssPermitted() {
        return mSharedPreferences.getBoolean(RSS, false);
    }

    static void savePermittionsCards(final boolean permittionsCard) {
        mSharedPreferences.edit().putBoolean(CARDS, permittionsCard).apply();
    }

    static Boolean getPermittionsCards() {
        return mSharedPreferences.getBoolean(CARDS, false);
    }

    static void savePermissionsOnBoarding(final boolean permissionsOnBoarding) {
        mSharedPreferences.edit().putBoolean(ONBOARDING, permissionsOnBoarding).apply();
    }

    /**
     * Onboarding, onboarding profile and the privacy policy dialog all default to true, while the
     * other feature flags here default to false.
     */
    static Boolean getPermissionsOnBoarding() {
        return mSharedPreferences.getBoolean(ONBOARDING, true);
    }

    static void savePermissionsOnBoardingProfile(final boolean permissionsOnBoardingProfile) {
        mSharedPreferences.edit().putBoolean(ONBOARDING_PROFILE, permissionsOnBoardingProfile).apply();
    }

    static Boolean getPermissionsOnBoardingProfile() {
        return mSharedPreferences.getBoolean(ONBOARDING_PROFILE, true);
    }

    static Boolean hasNewCardContent() {
        return mSharedPreferences.getBoolean(NEW_CARD_CONTENT, false);
    }

    static void saveHasNewCardContent(final boolean newCardContent) {
        mSharedPreferences.edit().putBoolean(NEW_CARD_CONTENT, newCardContent).apply();
    }

    static void savePermissionsHomeScreen(final boolean permissionsHomeScreen) {
        mSharedPreferences.edit().putBoolean(HOME_SCREEN, permissionsHomeScreen).apply();
    }

    static Boolean isHomeScreenPermitted() {
        return mSharedPreferences.getBoolean(HOME_SCREEN, false);
    }


    static void setPermissionPrivacyPolicy(final boolean permission) {
        mSharedPreferences.edit().putBoolean(AUTH_PRIVACY_DIALOG, permission).apply();
    }

    static Boolean isPermissionPrivacyPolicy() {
        return mSharedPreferences.getBoolean(AUTH_PRIVACY_DIALOG, true);
    }


    /**
     * A non-empty stored name wins. Otherwise the result is built from ProfileStorage's first and
     * last names joined by one space (first A and last B give "A B"). The fallback is not saved,
     * so later profile edits still show through.
     */
    public static String getFeedbackName() {
        final String name = mSharedPreferences.getString(FEEDBACK_NAME, "");
        return TextUtils.isEmpty(name) ?
                new ProfileStorage().getFirstName() + " " + new ProfileStorage().getLastName() : name;
    }

    /**
     * Storing an empty string puts getFeedbackName back on its profile fallback.
     */
    public static void setFeedbackName(final String name) {
        mSharedPreferences.edit().putString(FEEDBACK_NAME, name).apply();
    }

    public static String getFeedbackEmail() {
        final String email = mSharedPreferences.getString(FEEDBACK_EMAIL, "");
        // Same pattern as the name: a non-empty stored email is returned, and otherwise
        // ProfileStorage's email is used without being written back.
        return TextUtils.isEmpty(email) ? new ProfileStorage().getEmail() : email;
    }

    public static void setFeedbackEmail(final String email) {
        mSharedPreferences.edit().putString(FEEDBACK_EMAIL, email).apply();
    }

    // The whole settings object is stored as one JSON record under the services key.
    public static void saveHomeScreenSettings(HomeScreenSettings homeScreenSettings) {
        GsonBuilder builder = new GsonBuilder();
        // Lenient mode is set on this writer as well as on the reader in getHomeScreenSettings.
        builder.setLenient();
        Gson gson = builder.create();
        saveString(HOME_SCREEN_SERVICES, gson.toJson(homeScreenSettings));
    }

    /**
     * With nothing stored, this returns a freshly constructed HomeScreenSettings and writes
     * nothing. Otherwise it parses the JSON saved by saveHomeScreenSettings.
     */
    public static HomeScreenSettings getHomeScreenSettings() {
        final String settingsRecord = getString(HOME_SCREEN_SERVICES);
        if (TextUtils.isEmpty(settingsRecord)) {
            return new HomeScreenSettings();
        }
        GsonBuilder builder = new GsonBuilder();
        builder.setLenient();
        // A record that still fails to parse makes Gson throw JsonSyntaxException, which this
        // method does not catch.
        return builder.create().fromJson(settingsRecord, HomeScreenSettings.class);
    }

    static void setPermissionLeaderboard(final boolean permission) {
        mSharedPreferences.edit().putBoolean(LEADERBOARD, permission).apply();
    }

    /**
     * Unset means the leaderboard is not permitted; the web version flag below also defaults to
     * false.
     */
    static boolean isPermissionLeaderboard() {
        return mSharedPreferences.getBoolean(LEADERBOARD, false);
    }

    static void setWebVersionEnabledPermitted(boolean show) {
        mSharedPreferences.edit().putBoolean(WEBVERSION, show).apply();
    }

    static boolean isWebVersionEnabledPermitted() {
        return mSharedPreferences.getBoolean(WEBVERSION, false);
    }
}
