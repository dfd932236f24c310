package pro.theboard.network.data.models.cards

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One line of a result chart: an option's name, how many answers chose it and the number of
 * answers in all. Parcelable, so a chart's lines travel in a screen's arguments.
 */
@Parcelize
data class ContentModel(
    val name: String? = "",
    val count: Int = 0,
    val total: Int = 0
) : Parcelable
