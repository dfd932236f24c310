/*
 * Holds two required integer values, increment and steps, as immutable data.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Meta(
    val increment: Int,
    val steps: Int
)
