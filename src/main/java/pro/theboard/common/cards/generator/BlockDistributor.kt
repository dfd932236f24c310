/*
 * Holds one read-only flag, isDescription, which is set at construction.
 */
package pro.theboard.common.cards.generator

class BlockDistributor(private val isDescription: Boolean) {

    fun distribute() {

    }
}
