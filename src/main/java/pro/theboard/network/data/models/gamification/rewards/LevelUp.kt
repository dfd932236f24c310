/*
 * Non-nullable counterpart of CompletedLevel's fields, but with a RewardXX reward and no
 * parceling.
 */
package pro.theboard.network.data.models.gamification.rewards

data class LevelUp(
    val createdOn: String,
    val description: String,
    val id: String,
    val imgUrl: String,
    val name: String,
    val ordinal: Int,
    val reward: RewardXX,
    val updatedOn: String
)
