/*
 * Card kinds with their wire strings. valueOfString falls back to CARD for any unrecognised string
 * instead of throwing.
 */
package pro.theboard.network.data.models.cards

enum class CardType(val typeString: String){
    CARD("card"),
    POLL("poll");

    companion object{
        fun valueOfString(str: String): CardType{
            return when (str) {
                "card" -> CARD
                "poll" -> POLL
                else -> CARD
            }
        }
    }
}
