/*
 * Parcelable holder for an answer's optional comment, with parcel code generated by @Parcelize.
 */
package pro.theboard.common.cards.generator.block

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Payload(
    val comment: String?
) : Parcelable
