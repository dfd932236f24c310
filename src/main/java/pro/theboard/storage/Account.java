/*
 * Exposes the user's profile and the app's settings as one lazily created singleton, seen through
 * the BaseAccount and ApplicationSettings interfaces. Account keeps no data apart from the
 * singleton reference. Each getter or setter forwards to a storage helper: a fresh ProfileStorage
 * per call, the static ConfigurationStorage, or companion-singleton stores for selections, app
 * status, Open311 reports, gamification and app preferences. initAccount is the only shown method
 * that gives ConfigurationStorage a Context; it then creates the instance and re-applies the
 * current locale. The static helpers wipe user data, restore default feature flags, or snapshot
 * the flags into an ApplicationConfiguration.
 */
package pro.theboard.storage;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pro.theboard.BoardApp;
import pro.theboard.network.data.models.gamification.player.Player;
import pro.theboard.network.data.models.profile.AccessGroup;
import pro.theboard.network.data.models.profile.Gender;
import pro.theboard.network.data.models.profile.Interest;
import pro.theboard.network.data.models.rss.RSSCategory;
import pro.theboard.network.data.models.settings.ApplicationConfiguration;
import pro.theboard.network.data.models.settings.ForceVersion;
import pro.theboard.network.data.models.settings.HomeScreenSettings;
import pro.theboard.network.data.models.settings.OpenReportSettings;
import pro.theboard.network.data.models.settings.SupportedLanguage;
import pro.theboard.storage.db.AppSettingsPreferences;
import pro.theboard.utils.LocaleUtil;

public class Account implements BaseAccount, ApplicationSettings {
    public static final String ACTION_LOGIN = "pro.theboard.hyvinka_action_login";
    /**
     * Holds the same string as ACTION_LOGIN, so an action matched against either constant matches
     * both.
     */
    public static final String NEW_LOGIN = "pro.theboard.hyvinka_action_login";

    public static final String HASH = "pro.theboard.hyvinka_hash";
    public static final String EMAIL = "pro.theboard.hyvinka_email";
    public static final String FIRST_NAME = "pro.theboard.hyvinka_first_name";
    public static final String LAST_NAME = "pro.theboard.hyvinka_last_name";
    public static final String PHONE = "pro.theboard.hyvinka_phone";
    public static final String PASSWORD = "pro.theboard.hyvinka_pass";
    /**
     * Shared instance, created by whichever accessor or initAccount runs first; every path returns
     * or stores this one object.
     */
    private static Account ACCOUNT_INSTANCE;

    @Override
    public Integer getFeedbackCreated() {
        // A new ProfileStorage is built on every call, so Account caches nothing and each read
        // reflects the current stored value.
        return new ProfileStorage().getFeedbackCreated();
    }

    @Override
    public void setFeedbackCreated(Integer feedbacks) {
        new ProfileStorage().saveFeedbackCreated(feedbacks);
    }

    @Override
    public Integer getCardsSaved() {
        return new ProfileStorage().getCardsSaved();
    }

    @Override
    public void setCardsSaved(Integer cards) {
        new ProfileStorage().saveCardsSaved(cards);
    }

    @Override
    public void setCardsAnswered(Integer cards) {
        new ProfileStorage().saveCardsAnswered(cards);
    }

    @Override
    public Integer getCardsAnswered() {
        return new ProfileStorage().getCardsAnswered();
    }

    @Override
    public Integer getCardsViewed() {
        return new ProfileStorage().getCardsViewed();
    }

    @Override
    public void setCardsViewed(Integer cards) {
        new ProfileStorage().saveCardsViewed(cards);
    }

    @Override
    public Integer getNewCards() {
        return new ProfileStorage().getNewCards();
    }

    @Override
    public void setNewCards(Integer cards) {
        new ProfileStorage().setNewCards(cards);
    }

    @Override
    public String getZipcode() {
        return new ProfileStorage().getZipcode();
    }

    @Override
    public void setZipcode(String zipcode) {
        new ProfileStorage().saveZipcode(zipcode);
    }

    @Override
    public Long getBirthday() {
        return new ProfileStorage().getBirthday();
    }

    @Override
    public void setBirthday(Long birthday) {
        new ProfileStorage().saveBirthday(birthday);
    }

    @Override
    public String getBirthdayString() {
        return new ProfileStorage().getBirthdayString();
    }

    @Override
    public void setBirthdayString(String birthday) {
        new ProfileStorage().saveBirthdayString(birthday);
    }

    @Override
    public Gender getGender() {
        // Null or empty stored text maps to Not_selected. Any other text must exactly equal an
        // enum constant's name, or Gender.valueOf throws IllegalArgumentException.
        String gender = new ProfileStorage().getGender();
        if (TextUtils.isEmpty(gender)) {
            return Gender.Not_selected;
        }
        return Gender.valueOf(gender);
    }

    @Override
    public void setGender(Gender gender) {
        // Null is stored as an empty string, which getGender reads back as Not_selected. Non-null
        // values are stored by name(), so setGender(x) followed by getGender() returns x.
        if (gender == null) {
            new ProfileStorage().saveGender("");
        } else {
            new ProfileStorage().saveGender(gender.name());
        }
    }

    /**
     * These three accessors return the same object, typed as each of the interfaces it implements
     * or as the concrete class.
     */
    public static synchronized BaseAccount getUserProfile() {
        if (ACCOUNT_INSTANCE == null) {
            ACCOUNT_INSTANCE = new Account();
        }
        return ACCOUNT_INSTANCE;
    }

    public static synchronized ApplicationSettings getAccountSettings() {
        if (ACCOUNT_INSTANCE == null) {
            ACCOUNT_INSTANCE = new Account();
        }
        return ACCOUNT_INSTANCE;
    }

    public static synchronized Account getCurrentAcount() {
        if (ACCOUNT_INSTANCE == null) {
            ACCOUNT_INSTANCE = new Account();
        }
        return ACCOUNT_INSTANCE;
    }

    private Account() {
    }

    /**
     * ConfigurationStorage receives the Context before the instance exists, so later delegating
     * calls find it set up; the locale is then re-applied from the current one.
     */
    public static void initAccount(Context context) {
        ConfigurationStorage.init(context);
        if (ACCOUNT_INSTANCE == null) {
            ACCOUNT_INSTANCE = new Account();
        }
        LocaleUtil.setLocale(LocaleUtil.getLocaleCurrent().toString());
    }

    public static void clearUnreadNotifications() {
        // Static shortcut that clears the stored notification string through the profile view of
        // the singleton.
        getUserProfile().clearAllUnreadNotification();
    }

    /**
     * Clears user identity, profile counters, notifications, RSS state, gamification data and stored
     * customer contact fields; feature permission flags and the config's Open311 report settings are
     * left untouched, and resetSettings handles the flags.
     */
    public static void resetUser() {
        Account account = getCurrentAcount();
        account.setFeedbackEmail(null);
        account.setFeedbackName(null);
        // Also forced by getUserStatusInSystem whenever the hash is empty, so setting it here
        // keeps the stored status consistent with the hash cleared on the next line.
        account.setUserStatusInSystem(UserLogStatus.NONE);
        account.saveUserHash(null);
        account.setEmail(null);
        account.setFirstName(null);
        account.setLastName(null);
        account.setPhoneNumber(null);
        // Stores Gender.Not_selected by name, unlike setGender(null), which stores an empty
        // string; both read back as Not_selected.
        account.setGender(Gender.Not_selected);
        account.setZipcode(null);
        // The birthday is cleared to -1 rather than null.
        account.setBirthday(-1L);
        account.setCardsSaved(0);
        account.setCardsAnswered(0);
        account.setFeedbackCreated(0);
        account.setCardsViewed(0);
        account.saveUserID(null);
        // Passes null through setLanguage, so LocaleUtil.setLocale is called with null before the
        // stored language is cleared.
        account.setLanguage(null);
        account.clearAllUnreadNotification();
        // An empty list is saved rather than null, so the stored RSS selection state is
        // overwritten.
        account.saveRssCategoriesState(new ArrayList<>());
        // Gamification identifiers are blanked with empty strings, and the stored profile is
        // replaced by a new Player instead of being removed.
        account.saveGamificationAccountId("");
        account.saveGamificationToken("");
        account.savePlayerId("");
        account.saveRegionName("");
        account.saveGamificationProfile(new Player());
        // Customer contact fields in ConfigurationStorage are separate from the ProfileStorage
        // name and phone cleared above. Three are blanked with empty strings and the email with
        // null.
        ConfigurationStorage.saveCustomerFirstName("");
        ConfigurationStorage.savePhoneNumber("");
        ConfigurationStorage.saveCustomerLastName("");
        ConfigurationStorage.saveCustomerEmail(null);
    }

    /**
     * Restores the default permission flags for the singleton without touching profile data;
     * location, privacy policy and onboarding become true, and the feature flags become false.
     */
    public static void resetSettings() {
        Account currentAcount = getCurrentAcount();
        currentAcount.setIsLocationPermitted(true);
        // setIsNotificationPermitted stores nothing, so this call has no effect; the notification
        // state keeps coming from the system.
        currentAcount.setIsNotificationPermitted(true);
        // Empty lists pass the null checks in saveInterests and saveAccessGroups, so the stored
        // lists really are cleared; passing null would leave them unchanged.
        currentAcount.saveInterests(new LinkedList<>());
        currentAcount.saveAccessGroups(new LinkedList<>());
        currentAcount.setPermissionPrivacyPolicy(true);
        currentAcount.setIsAccessGroupsEnabledPermitted(false);
        currentAcount.savePermissionsOnBoarding(true);
        currentAcount.setIsEventsEnabledPermitted(false);
        currentAcount.setIsFeedbackCommentsPermitted(false);
        currentAcount.setIsFeedbackPermitted(false);
        currentAcount.setIsRssPermitted(false);
        currentAcount.setPermissionReports(false);
        currentAcount.savePermittionsCards(false);
        currentAcount.setWebVersionEnabledPermitted(false);
        currentAcount.savePermissionsLeaderboardScreen(false);
        currentAcount.savePermissionsHomeScreen(false);
    }

    @Override
    public String getUserHash() {
        return new ProfileStorage().getCustomerHash();
    }

    @Override
    public void saveUserHash(String hash) {
        new ProfileStorage().saveCustomerHash(hash);
    }

    @Override
    public void saveCardsCategories(List<Interest> categories) {
        // Card categories and RSS categories live in AccountSelectionsStorage, separate from the
        // profile interests kept in ProfileStorage.
        AccountSelectionsStorage.Companion.getInstance().saveCardsCategories(categories);
    }

    @Override
    public List<Interest> getCardsCategories() {
        return AccountSelectionsStorage.Companion.getInstance().getCardsCategories();
    }

    @Override
    public List<RSSCategory> getRssCategories() {
        return AccountSelectionsStorage.Companion.getInstance().getRssCategories();
    }

    @Override
    public void saveRssCategoriesState(List<RSSCategory> interests) {
        AccountSelectionsStorage.Companion.getInstance().saveRssCategoriesState(interests);
    }

    @Override
    public String getFirstName() {
        return new ProfileStorage().getFirstName();
    }

    @Override
    public void setLastName(String lastName) {
        new ProfileStorage().saveLastName(lastName);
    }

    @Override
    public String getLastName() {
        return new ProfileStorage().getLastName();
    }

    @Override
    public String getPhoneNumber() {
        return new ProfileStorage().getPhoneNumber();
    }

    @Override
    public void setFirstName(String firstName) {
        new ProfileStorage().saveFirstName(firstName);
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        new ProfileStorage().savePhoneNumber(phoneNumber);
    }

    @Override
    public String getEmail() {
        return new ProfileStorage().getEmail();
    }

    @Override
    public void setEmail(String email) {
        new ProfileStorage().saveEmail(email);
    }

    @Override
    public boolean isAdult() {
        // The adult flag lives in ConfigurationStorage and is not changed by resetUser or
        // resetSettings.
        return ConfigurationStorage.isAdult();
    }

    @Override
    public void setIsAdult(boolean isAdalt) {
        ConfigurationStorage.saveIsAdult(isAdalt);
    }

    @Override
    @Deprecated
    public boolean isAlreadyAuthorized() {
        // Counts as authorized whenever any non-empty hash is stored; it does not look at the
        // stored UserLogStatus.
        return !TextUtils.isEmpty(getUserHash());
    }

    @Override
    public List<Interest> getInterests() {
        return new ProfileStorage().getInterests();
    }

    @Override
    public void saveInterests(List<Interest> interests) {
        // A null list is ignored and leaves the stored interests as they were; pass an empty list
        // to clear them.
        if (interests != null) {
            new ProfileStorage().saveInterests(interests);
        }
    }

    @Override
    public List<AccessGroup> getAccessGroups() {
        return new ProfileStorage().getAccessGroup();
    }

    @Override
    public void saveAccessGroups(List<AccessGroup> groups) {
        // Same rule as saveInterests: null is ignored and an empty list clears the stored groups.
        if (groups != null) {
            new ProfileStorage().saveAccessGroups(groups);
        }
    }

    @Override
    public void saveUnreadNotifications(List<String> list) {
        // new entries are appended to the already stored ones
        List<String> unreadNotification = getUnreadNotifications();
        // getUnreadNotifications returns a new LinkedList, so appending to it is allowed. A null
        // argument throws NullPointerException here, and duplicates are kept.
        unreadNotification.addAll(list);
        // Each entry is written with a leading "||" separator, so the entries a and b become
        // "||a||b"; the whole string replaces the stored value.
        StringBuilder builder = new StringBuilder();
        for (String s : unreadNotification) {
            builder.append("||").append(s);
        }
        ConfigurationStorage.saveUnreadNotification(builder.toString());
    }

    @Override
    public List<String> getUnreadNotifications() {
        String notificationsAsString = ConfigurationStorage.getUnreadNotification();
        // The pattern is the escaped regex for the literal "||". "||a||b" splits into "", "a" and
        // "b", and the leading empty piece is dropped by the emptiness check below.
        String[] notifications = notificationsAsString.split("\\|\\|");
        List<String> list = new LinkedList<>();
        for (int i = 0; i < notifications.length; i++) {
            // Entries are trimmed, so " a " comes back as "a". An entry that itself contained "||"
            // when saved comes back as separate items.
            String card = notifications[i].trim();
            if (card.equals("||")) {
                continue;
            }
            if (!TextUtils.isEmpty(card)) list.add(card);
        }
        return list;
    }

    @Override
    public void clearAllUnreadNotification() {
        ConfigurationStorage.clearAllUnreadNotification();
    }

    /**
     * Each feature flag from here on is a single boolean in ConfigurationStorage; resetSettings
     * sets all of them to false except location and privacy policy.
     */
    @Override
    public void setIsAccessGroupsEnabledPermitted(boolean is) {
        ConfigurationStorage.saveIsGroupsEnabled(is);
    }

    @Override
    public boolean isAccessGroupsEnabledPermitted() {
        return ConfigurationStorage.isGroupsEnabled();
    }

    @Override
    public void setWebVersionEnabledPermitted(boolean is) {
        ConfigurationStorage.setWebVersionEnabledPermitted(is);
    }

    @Override
    public boolean isWebVersionEnabledPermitted() {
        return ConfigurationStorage.isWebVersionEnabledPermitted();
    }

    @Override
    public void setIsEventsEnabledPermitted(boolean is) {
        ConfigurationStorage.saveEventEnabled(is);
    }

    @Override
    public boolean isEventsEnabledPermitted() {
        return ConfigurationStorage.isEventsEnabled();
    }

    @Override
    public void setIsFeedbackCommentsPermitted(boolean is) {
        ConfigurationStorage.saveIsCommentsPermitted(is);
    }

    @Override
    public boolean isFeedbackCommentsPermitted() {
        return ConfigurationStorage.isCommentsPermitted();
    }

    @Override
    public void setIsFeedbackPermitted(boolean is) {
        ConfigurationStorage.saveIsIncidentFeedPermitted(is);
    }

    @Override
    public boolean isFeedbackPermitted() {
        return ConfigurationStorage.isIncidentFeedPermitted();
    }

    @Override
    public void setIsRssPermitted(boolean is) {
        ConfigurationStorage.saveIsRssPermitted(is);
    }

    @Override
    public boolean isRssPermitted() {
        return ConfigurationStorage.isRssPermitted();
    }

    @Override
    public void setIsLocationPermitted(boolean is) {
        ConfigurationStorage.saveLocationPreference(is);
    }

    @Override
    public boolean isLocationPermitted() {
        return ConfigurationStorage.isLocationPermitted();
    }

    @Override
    public void setIsNotificationPermitted(boolean is) {
        // nothing is stored; the state is read from the system settings
    }

    @Override
    public boolean isNotificationPermitted() {
        // Asks the system on every call through the application context, so the result follows the
        // user's device settings rather than any stored value.
        return NotificationManagerCompat.from(BoardApp.Companion.getContext()).areNotificationsEnabled();
    }

    @Override
    public boolean isPermittedSkipAlertDialog() {
        return ConfigurationStorage.showSkipAlertDialog();
    }

    @Override
    public void setPermissionSkipAlertDialog(boolean is) {
        // The setter and getter use differently named ConfigurationStorage methods; whether they
        // share one stored value is not visible from this class.
        ConfigurationStorage.setPermittionSkipAlertDialog(is);
    }

    @Override
    public boolean isPermittedReports() {
        return ConfigurationStorage.getPermittionReports();
    }

    @Override
    public void setPermissionReports(boolean is) {
        ConfigurationStorage.savePermittionReports(is);
    }

    @Override
    public boolean isPermittedPrivacyPolicy() {
        return ConfigurationStorage.isPermissionPrivacyPolicy();
    }

    @Override
    public void setPermissionPrivacyPolicy(boolean is) {
        ConfigurationStorage.setPermissionPrivacyPolicy(is);
    }

    @Override
    public boolean isLeaderboardScreenPermitted() {
        return ConfigurationStorage.isPermissionLeaderboard();
    }

    @Override
    public void savePermissionsLeaderboardScreen(boolean is) {
        ConfigurationStorage.setPermissionLeaderboard(is);
    }

    @Override
    public String getLanguage() {
        return ConfigurationStorage.getApplicationLanguage();
    }

    @Override
    public void setLanguage(String language) {
        // The locale is applied before the language is persisted, and a null language reaches both
        // calls unchanged.
        LocaleUtil.setLocale(language);
        ConfigurationStorage.saveApplicationLanguage(language);
    }

    @Override
    public UserLogStatus getUserStatusInSystem() {
        // Reading has a side effect: with no hash stored, the stored status is overwritten with
        // NONE. Only when a hash exists is the stored status returned.
        if (TextUtils.isEmpty(getUserHash())) {
            new ProfileStorage().setUserStatusInSystem(UserLogStatus.NONE);
            return UserLogStatus.NONE;
        } else {
            return new ProfileStorage().hasLogedIn();
        }
    }

    @Override
    public void setUserStatusInSystem(UserLogStatus value) {
        new ProfileStorage().setUserStatusInSystem(value);
    }

    @Override
    public String getUserID() {
        // The user ID and device ID are kept in ConfigurationStorage. resetUser clears the user ID
        // but leaves the device ID.
        return ConfigurationStorage.getUserId();
    }

    @Override
    public void saveUserID(String userId) {
        ConfigurationStorage.saveUserId(userId);
    }

    @Override
    public String getDeviceID() {
        return ConfigurationStorage.getDeviceId();
    }

    @Override
    public void saveDeviceID(String deviceId) {
        ConfigurationStorage.saveDeviceId(deviceId);
    }

    @Override
    public boolean isCardsPermitted() {
        return ConfigurationStorage.getPermittionsCards();
    }

    @Override
    public void savePermittionsCards(boolean is) {
        ConfigurationStorage.savePermittionsCards(is);
    }

    @Override
    public boolean isOnBoardingPermitted() {
        return ConfigurationStorage.getPermissionsOnBoarding();
    }

    @Override
    public void savePermissionsOnBoarding(boolean is) {
        ConfigurationStorage.savePermissionsOnBoarding(is);
    }

    @Override
    public boolean isHomeScreenPermitted() {
        return ConfigurationStorage.isHomeScreenPermitted();
    }

    @Override
    public void savePermissionsHomeScreen(boolean is) {
        ConfigurationStorage.savePermissionsHomeScreen(is);
    }

    @Override
    public HomeScreenSettings getHomeScreenSettings() {
        return ConfigurationStorage.getHomeScreenSettings();
    }

    @Override
    public void saveHomeScreenSettings(HomeScreenSettings settings) {
        ConfigurationStorage.saveHomeScreenSettings(settings);
    }

    @Override
    public int getForceSoftMessageVersion() {
        // Stored in AppSettingsPreferences, which neither reset helper touches.
        return AppSettingsPreferences.Companion.getInstance().getForceSoftMessageVersion();
    }

    @Override
    public void saveForceSoftMessageVersion(int version) {
        AppSettingsPreferences.Companion.getInstance().saveForceSoftMessageVersion(version);
    }

    @Override
    public void savePrivacyPolicyUrl(String url) {
        // Null or empty URLs are stored as an empty string, so the store never receives null from
        // this method.
        url = TextUtils.isEmpty(url) ? "" : url;
        AppStatusStorage.Companion.getInstance().savePrivacyPolicyUrl(url);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return AppStatusStorage.Companion.getInstance().getPrivacyPolicyUrl();
    }

    @Override
    public ForceVersion getSupportedVersion() {
        // Builds a new ForceVersion from three separately stored fields on every call; changing
        // the returned object does not change what is stored.
        ForceVersion version = new ForceVersion();
        AppStatusStorage storage = AppStatusStorage.Companion.getInstance();
        version.setAction(storage.getForceVersionAction());
        version.setUrl(storage.getForceVersionURL());
        version.setVersion(storage.getForceVersion());
        return version;
    }

    @Override
    public void saveSupportedVersion(ForceVersion version) {
        AppStatusStorage storage = AppStatusStorage.Companion.getInstance();
        // The argument must be non-null, or getVersion throws NullPointerException before anything
        // is saved.
        storage.saveForceVersion(version.getVersion());
        storage.saveForceVersionAction(version.getAction());
        storage.saveForceVersionURL(version.getUrl());
    }

    @Override
    public void setIsOpen311Permitted(boolean is) {
        // The Open311 flag lives in Open311ReportsStorage, separate from the ConfigurationStorage
        // flags, and neither reset helper changes it.
        Open311ReportsStorage.Companion.getInstance().saveisOpen311Permitted(is);
    }

    @Override
    public boolean isOpen311Permitted() {
        return Open311ReportsStorage.Companion.getInstance().isOpen311Permitted();
    }

    @Override
    public void saveOpen311ReportSettings(OpenReportSettings settings) {
        // The settings must be non-null. Its five fields are stored one by one, so an exception
        // partway leaves the earlier fields already saved.
        Open311ReportsStorage.Companion.getInstance().saveApiKey(settings.getApiKey());
        Open311ReportsStorage.Companion.getInstance().saveJurisdictionId(settings.getJurisdictionId());
        Open311ReportsStorage.Companion.getInstance().saveURL(settings.getURL());
        Open311ReportsStorage.Companion.getInstance().saveType(settings.getType());
        Open311ReportsStorage.Companion.getInstance().saveServices(settings.getServices());
    }

    @Override
    public OpenReportSettings getOpen311ReportSettings() {
        // Builds a new settings object from the five stored fields; the reads mirror the writes in
        // saveOpen311ReportSettings.
        OpenReportSettings settings = new OpenReportSettings();
        settings.setApiKey(Open311ReportsStorage.Companion.getInstance().getApiKey());
        settings.setJurisdictionId(Open311ReportsStorage.Companion.getInstance().getJurisdictionId());
        settings.setType(Open311ReportsStorage.Companion.getInstance().getType());
        settings.setURL(Open311ReportsStorage.Companion.getInstance().getUrl());
        settings.setServices(Open311ReportsStorage.Companion.getInstance().getServices());
        return settings;
    }

    @Override
    public boolean hasNewCardContent() {
        return ConfigurationStorage.hasNewCardContent();
    }

    @Override
    public void setHasNewCardContent(boolean hasNewContent) {
        ConfigurationStorage.saveHasNewCardContent(hasNewContent);
    }

    /**
     * The feedback email and name are not interface methods, so callers reach them through the
     * concrete Account, as resetUser does.
     */
    public String getFeedbackEmail() {
        return ConfigurationStorage.getFeedbackEmail();
    }

    public void setFeedbackEmail(String feedbackEmail) {
        ConfigurationStorage.setFeedbackEmail(feedbackEmail);
    }

    public String getFeedbackName() {
        return ConfigurationStorage.getFeedbackName();
    }

    public void setFeedbackName(String feedbackName) {
        ConfigurationStorage.setFeedbackName(feedbackName);
    }

    @Override
    public void saveGamificationProfile(Player profile) {
        // Gamification data is kept in SdpGamificationStorage; resetUser replaces the stored
        // profile with a new Player.
        SdpGamificationStorage.Companion.getInstance().saveGamificationProfile(profile);
    }

    @Override
    public Player getGamificationProfile() {
        return SdpGamificationStorage.Companion.getInstance().getGamificationProfile();
    }

    @Override
    public void saveAskUserCandidate(boolean b) {
        SdpGamificationStorage.Companion.getInstance().saveIsCandidateAsked(b);
    }

    @Override
    public boolean isUserCandidateAsk() {
        return SdpGamificationStorage.Companion.getInstance().isCandidateAsked();
    }

    @Override
    public long getGamificationTokenRefreshTime() {
        return SdpGamificationStorage.Companion.getInstance().getTokenRefreshTime();
    }

    @Override
    public void saveGamificationTokenRefreshTime() {
        // The stored time is the wall-clock milliseconds at the moment of the call; callers cannot
        // pass their own timestamp.
        SdpGamificationStorage.Companion.getInstance().saveTokenRefreshTime(System.currentTimeMillis());
    }

    @Override
    public boolean isGamificationNewMeetingNeutralButtonPermitted() {
        return SdpGamificationStorage.Companion.getInstance().isGamificationNewMeetingNeutralButtonPermitted();
    }

    @Override
    public void setGamificationNewMeetingNeutralButtonPermitted(boolean b) {
        SdpGamificationStorage.Companion.getInstance().setGamificationNewMeetingNeutralButtonPermitted(b);
    }

    @Override
    public String getGamificationToken() {
        return SdpGamificationStorage.Companion.getInstance().getGamificationToken();
    }

    @Override
    public void saveGamificationToken(String token) {
        SdpGamificationStorage.Companion.getInstance().saveGamificationToken(token);
    }

    @Override
    public String getPlayerId() {
        return SdpGamificationStorage.Companion.getInstance().getPlayerId();
    }

    @Override
    public void savePlayerId(String id) {
        SdpGamificationStorage.Companion.getInstance().savePlayerId(id);
    }

    @Override
    public String getGamificationAccountId() {
        return SdpGamificationStorage.Companion.getInstance().getGamificationAccountId();
    }

    @Override
    public void saveGamificationAccountId(String id) {
        SdpGamificationStorage.Companion.getInstance().saveGamificationAccountId(id);
    }

    @Override
    public String getRegionName() {
        return SdpGamificationStorage.Companion.getInstance().getRegionName();
    }

    @Override
    public void saveRegionName(String regionName) {
        SdpGamificationStorage.Companion.getInstance().saveRegionName(regionName);
    }


    @Override
    public boolean hasUncompletedProfile() {
        // True if gender is unset, zipcode is empty, or birthday text is empty, or if both names
        // are empty and the status is LOG_IN. A user with gender, zipcode, birthday and no names
        // gives false when ANONIMUS and true when LOG_IN. Because of short-circuiting, the status
        // (which may write NONE) is read only when both names are empty.
        return getGender() == null || getGender().equals(Gender.Not_selected) || ((TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName()) && getUserStatusInSystem() == UserLogStatus.LOG_IN) || TextUtils.isEmpty(getZipcode()) || TextUtils.isEmpty(getBirthdayString()));
    }

    public static ApplicationConfiguration getApplicationConfiguration() {
        // Takes a snapshot of the current flags and settings. Two constructor slots receive null,
        // and the stored language is wrapped in a SupportedLanguage together with -1 and an empty
        // string.
        Account account = getCurrentAcount();
        return new ApplicationConfiguration(
                account.getPrivacyPolicyUrl(),
                account.isLeaderboardScreenPermitted(),
                account.isWebVersionEnabledPermitted(),
                account.isAccessGroupsEnabledPermitted(),
                account.isEventsEnabledPermitted(),
                account.isCardsPermitted(),
                account.isFeedbackPermitted(),
                account.isRssPermitted(),
                account.isOpen311Permitted(),
                account.getOpen311ReportSettings(),
                account.isFeedbackCommentsPermitted(),
                account.isHomeScreenPermitted(),
                account.getHomeScreenSettings(),
                null,
                new SupportedLanguage(-1, account.getLanguage(), ""),
                null
        );
    }

    /**
     * getUserStatusInSystem reports NONE whenever no hash is stored, and hasUncompletedProfile
     * demands names only for LOG_IN.
     */
    public enum UserLogStatus {
        NONE,
        ANONIMUS,
        LOG_IN
    }
}
