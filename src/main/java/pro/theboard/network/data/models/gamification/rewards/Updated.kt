/*
 * Holds one reward record as plain immutable values, with step counters, an availability flag,
 * string timestamps, and nested meta and progress objects.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Updated(
    val createdOn: String,
    val description: String,
    val id: String,
    val imgUrl: String,
    val isAvailable: Boolean,
    val maxSteps: Int,
    val meta: Meta,
    val name: String,
    val progress: RewerdsProgress,
    val reason: String,
    val steps: Int,
    val updatedOn: String
)
