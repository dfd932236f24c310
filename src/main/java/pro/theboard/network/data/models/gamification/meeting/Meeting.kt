/*
 * Describes one meeting entry with timestamps, address data, geometry, tags and rewards. Its
 * identity rests only on id, which both equals and hashCode use.
 */
package pro.theboard.network.data.models.gamification.meeting

import pro.theboard.network.data.models.gamification.rewards.Rewards

        data class Meeting(val id: String = "",
                   val completedOn: String? = "",
                   val createdOn: String? = "",
                   val updatedOn:String = "",
                   val data: LocationData? = null,
                   val geometry: LocationGeometry? = null,
                   val tags: List<String>? = null,
                   val rewards: Rewards? = null) {
    companion object {
        @JvmField
        var TAG = "gam_meetings_tag"
        @JvmField
        var COUNT = "gam_meetings_count"
    }

    /**
     * Compares hash codes rather than fields, so a meeting equals another with the same id even
     * when its timestamps, geometry or rewards differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other.hashCode() == this.hashCode()
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
