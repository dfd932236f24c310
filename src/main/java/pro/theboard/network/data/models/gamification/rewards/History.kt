/*
 * Wraps a single RewardXX value and carries no other fields.
 */
package pro.theboard.network.data.models.gamification.rewards

data class History(
    val reward: RewardXX
)
