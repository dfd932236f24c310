/*
 * Plain pair of integer credits and points, neither of which can be null.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Last(
    val credits: Int,
    val points: Int
)
