/*
 * Reports user actions as named Answers custom events, with one override for each method of the
 * event interfaces this class implements. Each method first checks the private isPermitted gate.
 * It then builds a CustomEvent with a fixed snake_case name, attaches zero to three attributes
 * taken from its arguments, and hands the event to the shared Answers instance through logCustom.
 * The class has no fields, so its methods can be called in any order and any instance behaves like
 * any other. Because one object implements every event interface, it can be passed wherever any
 * one of those interfaces is expected.
 */
package pro.theboard.analitics

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

/**
 * The class keeps no state of its own: Answers.getInstance() is looked up again on every call
 * instead of being cached in a field, and every method is a single guarded logCustom call.
 */
class AnaliticsEventHelper : SetupEvents, HubEvents, CardsEvents, FeedbackEvents, Open311Events, ProfileEvents, RSSEvents, ForceUpdate, LoginEvents, EventHubEvents {
    /**
     * The Boolean argument goes out as the text "true" or "false" under the key is_fullfilled. The
     * setup methods below repeat the same key spelling and toString conversion, so a change to the
     * key here has to be repeated in each of them to keep one shared attribute name.
     */
    override fun setupConfirmationNotSave(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_confirmation_not_save").putCustomAttribute("is_fullfilled",value.toString()))
    }

    /**
     * Cancel carries no attribute, so only the event name is recorded, unlike the save and
     * not-save variants around it, which report is_fullfilled.
     */
    override fun setupConfirmationCancel() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_confirmation_cancel"))
    }

    override fun setupConfirmationSave(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_confirmation_save").putCustomAttribute("is_fullfilled",value.toString()))
    }

    /**
     * The interests string is forwarded unchanged, so the caller decides how several names are
     * joined into one value. An empty string is sent as it is and is not skipped.
     */
    override fun setupInterestsSkip(selected_interests_names: String) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_interests_skip").putCustomAttribute("selected_interests_names",selected_interests_names))
    }

    override fun setupInterestsApply(selected_interests_names: String) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_interests_apply").putCustomAttribute("selected_interests_names",selected_interests_names))
    }

    /**
     * Apply reports is_fullfilled, while the find action on the same map step below sends only its
     * name.
     */
    override fun setupZipMapApply(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_zip_map_apply").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupZipMapFind() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_zip_map_find"))
    }

    /**
     * Each setup step has a skip and an apply method with the same is_fullfilled attribute, so the
     * two outcomes of a step differ only in the event name.
     */
    override fun setupZipSkip(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_zip_skip").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupZipApply(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_zip_apply").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupBirthdaySkip(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_birthday_skip").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupBirthdayApply(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_birthday_apply").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupGenderSkip(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_gender_skip").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupGenderApply(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_gender_apply").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupNameSkip(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_name_skip").putCustomAttribute("is_fullfilled",value.toString()))
    }

    override fun setupNameApply(value: Boolean) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("setup_name_apply").putCustomAttribute("is_fullfilled",value.toString()))
    }

    /**
     * The profile menu actions from here on take no arguments and log only their event name.
     */
    override fun profileWipeData() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("profile_wipe_data"))
    }

    override fun profileAccessGroups() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("profile_access_groups"))
    }

    override fun profileSupportRequest() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("profile_support_request"))
    }

    override fun profileSettings() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("profile_settings"))
    }

    override fun profileUserInformation() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("profile_user_information"))
    }

    override fun profileSyncAccounts() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("profile_sync_accounts"))
    }

    /**
     * Hub events are guarded by the same isPermitted check as every other method here.
     */
    override fun hubFeedbackAdd() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_feedback_add"))
    }

    /**
     * The article title is sent as the rss_title attribute exactly as it is passed in, with no
     * trimming or length handling in this method.
     */
    override fun hubRssArticleOpened(rssTitle: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_rss_article_opened").putCustomAttribute("rss_title",rssTitle))
    }

    override fun hubRssMoreNews() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_rss_more_news"))
    }

    override fun hubCardsOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_cards_opened"))
    }

    /**
     * The card title is sent as card_title, with no change to its value.
     */
    override fun hubResultsOpened(cardTitle: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_results_opened").putCustomAttribute("card_title",cardTitle))

    }

    override fun eventListOpenedAll() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("event_list_opened_all"))

    }

    /**
     * Calling toString on a String eventId returns the same text. The nullable category goes to
     * putCustomAttribute with no null check in this method, so any effect of a null value is
     * decided inside Answers.
     */
    override fun eventOpened(eventId: String, category: String?) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("event_opened").putCustomAttribute("event_id",eventId.toString()).putCustomAttribute("category", category))

    }

    override fun eventListEventOpened(eventId: String, category: String?) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("event_list_event_opened").putCustomAttribute("event_id",eventId.toString()).putCustomAttribute("category",category))

    }

    override fun eventsListFilterDate() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_list_filter_date"))

    }

    override fun eventsListFilterCategory() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_list_filter_category"))

    }

    override fun eventsListFilterSearch() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_list_filter_search"))

    }

    /**
     * The event detail methods all attach the same pair of attributes, event_id and category, so
     * the actions on one event can be grouped by these keys.
     */
    override fun eventDetailsCalendar(eventId: String, category: String?) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("event_details_calendar").putCustomAttribute("event_id",eventId.toString()).putCustomAttribute("category",category))

    }

    /**
     * The logged name comes only from the string literal, here "events_details_map", and not from
     * the method name. Renaming the method leaves the recorded event unchanged, while editing the
     * literal records under a different name.
     */
    override fun eventDetailsMap(eventId: String, category: String?) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_details_map").putCustomAttribute("event_id",eventId.toString()).putCustomAttribute("category",category))

    }

    override fun eventsDetailsTickets(eventId: String, category: String?) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_details_tickets").putCustomAttribute("event_id",eventId.toString()).putCustomAttribute("category",category))

    }

    /**
     * eventId is passed here without toString, which gives the same attribute value as the
     * neighbouring methods because the parameter is already a String.
     */
    override fun eventsDetailsImage(eventId: String, category: String?) {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("events_details_image").putCustomAttribute("event_id",eventId).putCustomAttribute("category",category))
    }

    /**
     * Unlike eventOpened, this push entry point carries no event id or category.
     */
    override fun eventOpenedFromPush() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("event_opened_from_push"))
    }

    /**
     * Next and previous send "events_list_next" and "events_list_previous", with the plural
     * "events" prefix even though the method names use "eventList".
     */
    override fun eventListNext() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_list_next"))
    }

    override fun eventListPrevious() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("events_list_previous"))
    }

    /**
     * The login, signup and password-reset button events below have no attributes and differ only
     * by name.
     */
    override fun loginintroLoginWithEmailButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("loginintro_login_with_email_button_click"))
    }

    override fun loginintroSignupButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("loginintro_signup_button_click"))
    }

    override fun loginintroAnonymouslyButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("loginintro_anonymously_button_click"))
    }

    override fun signupSignupButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("signup_signup_button_click"))
    }

    override fun signupPrivacyButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("signup_privacy_button_click"))
    }

    override fun loginLoginButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("login_login_button_click"))
    }

    override fun loginForgotpassButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("login_forgotpass_button_click"))
    }

    override fun fortgotpassResetButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("fortgotpass_reset_button_click"))
    }

    /**
     * Both version numbers are packed into one text attribute, app_versions. For example,
     * appVersion 41 and serverVersion 43 give "on_device: 41, in_store: 43", so the two numbers
     * are not sent as separate numeric attributes.
     */
    override fun forceUpdateHardOpened(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_hard_opened").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }

    override fun forceUpdateHardUpdateClick(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_hard_update_click").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }

    override fun forceUpdateHardWhatsNewClick(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_hard_whats_new_click").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }

    override fun forceUpdateHardLaterClick(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_hard_later_click").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }

    /**
     * The soft-update events build the same app_versions text as the hard-update ones and differ
     * only in the event name.
     */
    override fun forceUpdateSoftOpened(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_soft_opened").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }

    override fun forceUpdateSoftUpdateClick(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_soft_update_click").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }

    override fun forceUpdateSoftHidePopup(appVersion: Int, serverVersion: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("force_update_soft_hide_popup").putCustomAttribute("app_versions","on_device: "+appVersion.toString()+", in_store: " + serverVersion.toString()))
    }


    /**
     * The feedback events cover the button, the list and the map, with an opened and a clicked
     * variant for each view, and none carries data.
     */
    override fun feedbackButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("feedback_button_click"))
    }

    override fun feedbackListOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("feedback_list_opened"))

    }

    override fun feedbackListClicked() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("feedback_list_clicked"))

    }

    override fun feedbackMapOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("feedback_map_opened"))

    }

    override fun feedbackMapClicked() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("feedback_map_clicked"))

    }

    /**
     * The Open311 events mostly carry only a name; open311SubmitReport is the one that attaches a
     * value.
     */
    override fun open311ButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_button_click"))

    }

    override fun open311RecentOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_recent_opened"))
    }

    override fun open311RecentClicked() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_recent_clicked"))
    }

    override fun open311RecentOnMapOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_recent_on_map_opened"))
    }

    override fun open311RecentOnMapClicked() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_recent_on_map_clicked"))
    }

    /**
     * The underscore method names must match the declarations in the Open311Events interface,
     * because an override has to use the interface's exact name.
     */
    override fun open311_reports_opened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_reports_opened"))
    }

    override fun open311_favourites_opened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_favourites_opened"))
    }

    override fun open311AddReport() {
        if (isPermitted()) Answers.getInstance().logCustom(CustomEvent("open311_add_report"))
    }

    /**
     * valueId is recorded under the key report_id, with no check for an empty value.
     */
    override fun open311SubmitReport(valueId: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_submit_report").putCustomAttribute("report_id",valueId))

    }

    override fun open311_report_detailes_opened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_report_detailes_opened"))

    }

    override fun open311_report_favourites_added() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("open311_report_favourites_added"))
    }

    override fun profileButtonClicked() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("profile_button_clicked"))
    }

    override fun profileSavedCardsClicked() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("profile_saved_cards_clicked"))
    }

    /**
     * The count is turned into text before it is attached, so 3 is sent as the string "3", not as
     * a number.
     */
    override fun profileSavedOpened(numberOfCards: Int) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("profile_saved_opened").putCustomAttribute("number_of_cards",numberOfCards.toString()))

    }

    /**
     * total and seleted are passed as Int without toString, so they bind to the Number overload of
     * putCustomAttribute and arrive as numeric values. For example, 12 and 4 are sent as numbers,
     * next to the interest names text.
     */
    override fun profileInterestsApply(total: Int, seleted: Int, interests: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("profile_interests_apply").putCustomAttribute("total_interests",total).putCustomAttribute("selected_interests",seleted).putCustomAttribute("selected_interests_names",interests))
    }

    override fun profileApplicationShare(socMEdia: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("profile_application_share").putCustomAttribute("total_interests",socMEdia))

    }

    /**
     * The RSS detail and saved-list events identify the article only by its title, under
     * rss_title.
     */
    override fun rssDetailsRemoveArticle(title: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("rss_details_remove_article").putCustomAttribute("rss_title",title))
    }

    override fun rssDetailsSave(title: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("rss_details_save").putCustomAttribute("rss_title",title))
    }

    override fun rssSavedRemoveArticle(title: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("rss_saved_remove_article").putCustomAttribute("rss_title",title))
    }

    override fun rssSavedRemoveAll() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("rss_saved_remove_all"))
    }

    override fun rssExternalLinkOpened(title: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("rss_external_link_opened").putCustomAttribute("rss_title",title))
    }

    /**
     * putCustomAttribute returns the same CustomEvent, which is why two attributes can be chained
     * in one expression before logCustom.
     */
    override fun rssDetatilsShare(title: String, socMEdia: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("rss_detatils_share").putCustomAttribute("rss_title",title).putCustomAttribute("social_media",socMEdia))
    }

    /**
     * The card events take no arguments, so different cards are not told apart in these events.
     */
    override fun cardsOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("cards_opened"))
    }

    override fun cardsOpenedFromPush() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("cards_ opened_from_push"))
    }

    override fun cardsOpenFromSharedLink() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("cards_open_from_shared_link"))
    }

    override fun cardsButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("cards_button_click"))
    }

    /**
     * The method name cards_share_card is fixed by the CardsEvents interface; an override has to
     * keep that exact spelling.
     */
    override fun cards_share_card() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("cards_share_card"))
    }

    override fun cardsSaveCard() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("cards_save_card"))
    }

    override fun hubButtonClick() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_button_click"))
    }

    override fun hubOpened() {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_opened"))
    }

    /**
     * The service name is sent verbatim as service_name, and the social network name in the method
     * below is sent as social_network_name.
     */
    override fun hubServiceClick(serviceName: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_service_click").putCustomAttribute("service_name",serviceName))
    }

    override fun hubSocialNetworkClick(socNetworkName: String) {
        if (isPermitted())  Answers.getInstance().logCustom(CustomEvent("hub_social_network_click").putCustomAttribute("social_network_name",socNetworkName))
    }

    /**
     * Returns true on every call, so every guarded logCustom above always runs. Changing this one
     * body is enough to switch all events in this class on or off together.
     */
    private fun isPermitted(): Boolean {
        return true
    }


}
