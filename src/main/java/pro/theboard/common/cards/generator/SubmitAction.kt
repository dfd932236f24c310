package pro.theboard.common.cards.generator

/**
 * Kinds of submit the content observer is asked to perform.
 */
enum class SubmitAction {
    BUILD,
    CLICK,
    CLEAR,
    RETRY,
    CANCEL,
    PROMO
}
