/*
 * Plain data holder of five string fields, nested inside Loc.
 */
package pro.theboard.network.data.models.gamification.map

data class Request(
        val account: String,
        val element: String,
        val id: String,
        val language: String,
        val method: String
)
