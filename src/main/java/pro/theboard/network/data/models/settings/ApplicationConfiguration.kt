/*
 * Holds the application settings that Gson decodes from JSON, with each @SerializedName key
 * mapping a snake_case field onto a property. Feature switches are plain booleans. Optional setup
 * sections such as open311_setup, home_setup and versions stay null when they are absent.
 */
package pro.theboard.network.data.models.settings

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.event.HomePageEvent

/**
 * The Kotlin defaults apply only when the class is built in code. For example,
 * ApplicationConfiguration(events = null) sets every flag to false and languages to a
 * SupportedLanguage with language "fi", id -1 and an empty title.
 */
data class ApplicationConfiguration(

    @SerializedName("privacy_policy_url")
    val privacyPolicyUrl: String? = "",

    @SerializedName("gamelayer_enabled")
    val isGamelayerEnabled: Boolean = false,

    @SerializedName("web_enabled")
    val isWebVersionEnabled: Boolean = false,

    @SerializedName("access_groups_enabled")
    val isWorkGroupEnabled: Boolean = false,

    @SerializedName("events_enabled")
    val isEventEnabled: Boolean = false,

    @SerializedName("cards_enabled")
    val isCardsEnabled: Boolean = false,

    @SerializedName("feedback_enabled")
    val isFeedbackEnabled: Boolean = false,

    @SerializedName("rss_enabled")
    val isRssEnabled: Boolean = false,

    @SerializedName("open311_enabled")
    val isOpen311Enabled: Boolean = false,

    @SerializedName("open311_setup")
    val open311Settings: OpenReportSettings? = null,

    @SerializedName("feedback_comments_enabled")
    val isFeedbackCommentsEnabled: Boolean = false,

    @SerializedName("home_enabled")
    val isHomePageEnabled: Boolean = false,

    @SerializedName("home_setup")
    val homeSetup: HomeScreenSettings? = null,

    @SerializedName("versions")
    val version: ForceVersion? = null,

    @SerializedName("language")
    val languages: SupportedLanguage = SupportedLanguage(language = "fi"),

    val events: List<HomePageEvent>?
)
