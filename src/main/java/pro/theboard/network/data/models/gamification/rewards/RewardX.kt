/*
 * Holds credits, points and an untyped modifiers list, all required.
 */
package pro.theboard.network.data.models.gamification.rewards

data class RewardX(
    val credits: Int,
    val modifiers: List<Any>,
    val points: Int
)
