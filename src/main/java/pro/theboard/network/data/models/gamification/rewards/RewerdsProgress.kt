/*
 * Parcelable progress holding a percent that defaults to zero and an optional Steps value that
 * defaults to null.
 */
package pro.theboard.network.data.models.gamification.rewards

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RewerdsProgress(
    val percent: Int = 0,
    val steps: Steps? = null,
) : Parcelable
