/*
 * Parcelable pair of credits and points, each defaulting to zero when omitted.
 */
package pro.theboard.network.data.models.gamification.rewards

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Reward(
    val credits: Int = 0,
    val points: Int = 0,
):Parcelable
