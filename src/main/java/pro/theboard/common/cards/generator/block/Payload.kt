package pro.theboard.common.cards.generator.block

data class Payload(
    val comment: String?
)
