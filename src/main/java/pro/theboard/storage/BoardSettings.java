/*
 * Declares the feature switches and app-wide settings the client reads. These are per-feature
 * permission flags (cards, events, access groups, feedback and its comments, location,
 * notifications, RSS, onboarding, home screen, privacy policy, reports, web version, leaderboard),
 * forced-update version data, home-screen settings, the privacy policy URL and the UI language.
 * Each flag pairs an is method with a set or save method. The interface fixes only names and
 * types; storage and defaults are left to the implementation.
 */
package pro.theboard.storage;

import pro.theboard.network.data.models.settings.ForceVersion;
import pro.theboard.network.data.models.settings.HomeScreenSettings;

public interface BoardSettings {
    boolean isCardsPermitted();

    boolean isEventsEnabledPermitted();

    boolean isAccessGroupsEnabledPermitted();

    boolean isFeedbackPermitted();

    boolean isFeedbackCommentsPermitted();

    boolean isLocationPermitted();

    boolean isNotificationPermitted();

    boolean isRssPermitted();

    boolean isOnBoardingPermitted();

    boolean isHomeScreenPermitted();

    boolean isPermittedPrivacyPolicy();

    boolean isPermittedReports();

    boolean isWebVersionEnabledPermitted();

    void setIsRssPermitted(final boolean rssPermitted);

    void setIsFeedbackPermitted(final boolean feedbackPermitted);

    void setIsEventsEnabledPermitted(final boolean feedbackPermitted);

    void setIsAccessGroupsEnabledPermitted(final boolean feedbackPermitted);

    void setIsFeedbackCommentsPermitted(final boolean feedbackPermitted);

    void setIsLocationPermitted(final boolean permitted);

    void setIsNotificationPermitted(final boolean permitted);

    void savePermittionsCards(final boolean permittionsCard);

    void savePermissionsHomeScreen(final boolean permissionsHomeScreen);

    void savePermissionsOnBoarding(final boolean permissionsOnBoarding);

    /**
     * Reads the value written by setPermissionSkipAlertDialog, whose parameter is named show.
     */
    boolean isPermittedSkipAlertDialog();

    void setPermissionSkipAlertDialog(final boolean show);

    void setPermissionPrivacyPolicy(final boolean permission);

    void setPermissionReports(final boolean permissionReports);

    /**
     * Forced-version data is declared as two separate method pairs: a plain int here and a
     * ForceVersion object through getSupportedVersion and saveSupportedVersion.
     */
    void saveForceSoftMessageVersion(int forceVersion);

    int getForceSoftMessageVersion();

    ForceVersion getSupportedVersion();

    void saveSupportedVersion(final ForceVersion forceVersions);

    /**
     * Home-screen settings travel as one HomeScreenSettings object rather than field by field, so
     * a save replaces the whole set.
     */
    HomeScreenSettings getHomeScreenSettings();

    void saveHomeScreenSettings(final HomeScreenSettings homeScreenSettings);

    void savePrivacyPolicyUrl(final String privacyPolicyUrl);

    void setLanguage(final String language);

    String getLanguage();

    String getPrivacyPolicyUrl();

    void setWebVersionEnabledPermitted(boolean show);

    boolean isLeaderboardScreenPermitted();

    void savePermissionsLeaderboardScreen(final boolean permission);
}
