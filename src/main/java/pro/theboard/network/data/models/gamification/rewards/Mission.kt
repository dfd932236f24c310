/*
 * Immutable mission record with text fields, an availability flag, a minimum score, a priority,
 * and nested Actions and RewardXX values, none defaulted.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Mission(
    val actions: Actions,
    val actor: String,
    val category: String,
    val createdOn: String,
    val description: String,
    val id: String,
    val isAvailable: Boolean,
    val minScoreToComplete: Int,
    val name: String,
    val period: String,
    val priority: Int,
    val reward: RewardXX,
    val target: String,
    val type: String,
    val updatedOn: String
)
