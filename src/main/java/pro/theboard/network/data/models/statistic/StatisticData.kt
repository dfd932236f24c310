/*
 * Holds one named statistic; Gson fills its value from the JSON field stat_count.
 */
package pro.theboard.network.data.models.statistic

import com.google.gson.annotations.SerializedName

data class StatisticData (

        val stat_name:String?,

        @SerializedName(value = "stat_count")
        val value: Int)
