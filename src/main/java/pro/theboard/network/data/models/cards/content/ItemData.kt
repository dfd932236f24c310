/*
 * Common contract for ItemContent and ItemStatistic: an integer id and a nullable uuid.
 */
package pro.theboard.network.data.models.cards.content

abstract class ItemData {

    abstract val id: Int
    abstract val uuid: String?

}
