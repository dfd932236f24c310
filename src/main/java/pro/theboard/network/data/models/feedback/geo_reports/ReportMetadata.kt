/*
 * Holds a report's optional list of media URL strings, which stays null until setMediaUrls assigns
 * one.
 */
package pro.theboard.network.data.models.feedback.geo_reports

class ReportMetadata {
    var media_urls: List<String>? = null

    val mediaUrls: List<String>? get() {
        return media_urls
    }

    fun setMediaUrls(metadata: List<String>) {
        media_urls = metadata
    }
}
