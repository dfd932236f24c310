/*
 * Groups credits, points and a Mission list with nested achievement, badge and level objects.
 */
package pro.theboard.network.data.models.gamification.rewards

data class Rewards(
    val achievements: Achievements,
    val badges: Badges,
    val credits: Int,
    val levelUp: LevelUp,
    val levels: Levels,
    val missions: List<Mission>,
    val points: Int
)
