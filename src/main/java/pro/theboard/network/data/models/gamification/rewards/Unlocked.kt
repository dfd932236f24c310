/*
 * Holds one reward entry with the same fields as Started, but as a distinct type; unlike Steps,
 * neither is Parcelable.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Unlocked(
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
