/*
 * Declares hub event callbacks; only the results, social network, service and RSS article ones
 * carry a String.
 */
package pro.theboard.analitics

interface HubEvents {

    fun hubOpened()

    fun hubCardsOpened()

    fun hubResultsOpened( cardTitle: String )

    fun hubButtonClick()

    fun hubFeedbackAdd()

    fun hubSocialNetworkClick(socNetworkName: String)

    fun hubServiceClick(serviceName: String)

    fun hubRssArticleOpened(rssTitle: String)

    fun hubRssMoreNews()
}
