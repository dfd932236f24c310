/*
 * Declares RSS article callbacks keyed by title; share adds a media name, remove-all takes
 * nothing.
 */
package pro.theboard.analitics

interface RSSEvents {

    fun rssSavedRemoveArticle(title: String)

    fun rssSavedRemoveAll()

    fun rssDetailsSave(title: String)

    fun rssDetatilsShare(title:String, socMEdia: String)

    fun rssExternalLinkOpened(title:String)

    fun rssDetailsRemoveArticle(title: String)
}
