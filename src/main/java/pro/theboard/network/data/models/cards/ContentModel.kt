package pro.theboard.network.data.models.cards

/**
 * One line of a result chart: an option's name, how many answers chose it and the number of
 * answers in all.
 */
data class ContentModel(
    val name: String? = "",
    val count: Int = 0,
    val total: Int = 0
)
