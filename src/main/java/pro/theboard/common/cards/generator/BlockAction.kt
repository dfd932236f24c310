/*
 * Enumerates the actions handed to a content block's bindAction along with a payload.
 */
package pro.theboard.common.cards.generator

enum class BlockAction {
    SHOW,
    HIDE,
    ENABLE,
    DISABLE,
    DONE,
    ERROR,
    SOURCE,
    READINESS_CHECK,
}
