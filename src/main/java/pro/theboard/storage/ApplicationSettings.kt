/*
 * Combines board, report and gamification settings with an unseen-card-content flag.
 */
package pro.theboard.storage

interface ApplicationSettings : BoardSettings, ReportsSettings, GamificationSettings {
    fun hasNewCardContent(): Boolean

    fun setHasNewCardContent(hasNewCardContent: Boolean)
}
