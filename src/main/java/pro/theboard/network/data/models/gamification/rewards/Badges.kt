/*
 * Groups badge results into granted, unlocked and updated read-only lists.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Badges(
    val granted: List<Granted>,
    val unlocked: List<Unlocked>,
    val updated: List<Updated>
)
