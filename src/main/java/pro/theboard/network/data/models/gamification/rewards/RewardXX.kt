/*
 * Wraps a single required Last value under the name last.
 */
package pro.theboard.network.data.models.gamification.rewards

data class RewardXX(
    val last: Last
)
