/*
 * Reward step counters that Android can pass in a Bundle or Intent, through @Parcelize.
 */
package pro.theboard.network.data.models.gamification.rewards

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to 0, so Steps() gives an empty counter.
 */
@Parcelize
data class Steps(
    val completed: Int = 0,
    val percent: Int = 0,
    val required: Int = 0
) : Parcelable
