/*
 * Card-screen actions, each logged by AnaliticsEventHelper as an Answers event.
 */
package pro.theboard.analitics

interface CardsEvents {
    fun cardsOpened()
    fun cardsOpenedFromPush()
    fun cardsOpenFromSharedLink()
    fun cardsButtonClick()
    fun cards_share_card()
    fun cardsSaveCard()


}
