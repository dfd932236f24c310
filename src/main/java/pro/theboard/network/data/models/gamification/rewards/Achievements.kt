/*
 * Holds achievement results in three lists: completed, started and updated.
 */
package pro.theboard.network.data.models.gamification.rewards

import java.util.ArrayList

data class Achievements(
    val completed: ArrayList<CompletedAchievements>,
    val started: ArrayList<Started>,
    val updated: ArrayList<Updated>
){
    companion object{
        /**
         * Exposed to Java as a static field.
         */
        @JvmField
        var TAG= "achiev_reward_tag"
    }
}
