/*
 * Plain data holder for one map result: status, message, coordinate lists and a Request.
 */
package pro.theboard.network.data.models.gamification.map

data class Loc(
        val code: Int,
        val coordinates: List<List<Double>>,
        val event: String,
        val message: String,
        val request: Request,
        val success: Boolean
)
