/*
 * Holds one action's completion count, timestamps as strings, history and reward.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Actions(
    val completedOn: String,
    val count: Int,
    val firstCompletedOn: String,
    val history: History,
    val reward: RewardXX,
    val startedOn: String
)
