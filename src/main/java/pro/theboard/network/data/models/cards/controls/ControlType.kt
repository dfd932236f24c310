package pro.theboard.network.data.models.cards.controls

/**
 * Типы кнопка для карточки; [SUBMIT] - стандартная кнопка для Payload
 *                           [PROMO] - стандартная кнопка для промокода
 */
enum class ControlType(val type: String) {
    /**
     * Parcels store the enum name, not the type string, so renaming a constant breaks parcels
     * already written.
     */
    SUBMIT(type = "build"), PROMO(type = "promo")
}
