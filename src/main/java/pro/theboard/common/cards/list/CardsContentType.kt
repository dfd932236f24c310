/*
 * Three constants naming kinds of card list content, with no behavior.
 */
package pro.theboard.common.cards.list

enum class CardsContentType {
    CARDS,
    RESULT,
    USER_ANSWERS
}
