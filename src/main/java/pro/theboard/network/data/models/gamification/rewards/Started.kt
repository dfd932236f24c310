/*
 * Immutable data holder for one reward entry: texts, image link, string timestamps, availability,
 * and a steps count beside maxSteps.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Started(
    val createdOn: String,
    val description: String,
    val id: String,
    val imgUrl: String,
    val isAvailable: Boolean,
    val maxSteps: Int,
    val name: String,
    val progress: RewerdsProgress,
    val reason: String,
    val steps: Int,
    val updatedOn: String
)
