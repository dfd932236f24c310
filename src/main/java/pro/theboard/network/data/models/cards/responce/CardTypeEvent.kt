package pro.theboard.network.data.models.cards.responce

/**
 *       Типы событий на карточке; [type] - значение события
 */


enum class CardTypeEvent(val type: String) {
    /**
     * The string, not the constant name, is the event value; SKIP, for example, stands for
     * "skipped".
     */
    SEEN("seen"),
    SKIP("skipped"),
    ANSWER("answered"),
    SHARE("shared"),
    FAVOURITE("favorited"),
    PROMO("promo_opened");
}
