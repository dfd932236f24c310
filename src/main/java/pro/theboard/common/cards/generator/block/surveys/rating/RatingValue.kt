package pro.theboard.common.cards.generator.block.surveys.rating

/**
 * A chosen rating item: its uuid as [value] ("" when none) and its index in the row as [position]
 * (-1 when none).
 */
data class RatingValue(
    val value: String,
    val position: Int
)
