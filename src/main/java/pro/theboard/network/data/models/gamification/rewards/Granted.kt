/*
 * Non-nullable data holder for one granted reward, with steps, maxSteps and progress.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Granted(
    val createdOn: String,
    val id: String,
    val isAvailable: Boolean,
    val maxSteps: Int,
    val name: String,
    val progress: RewerdsProgress,
    val reward: RewardX,
    val steps: Int,
    val updatedOn: String
)
