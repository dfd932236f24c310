/*
 * Holds an id and token hash that Gson reads from the auth_token key.
 */
package pro.theboard.network.data.models.auth

import com.google.gson.annotations.SerializedName

data class BoardAuthToken(
    val id: String? = "",
    @SerializedName("auth_token")
    val tokenHash: String? = ""
) {
    companion object {
        const val TAG = "board_token_hash"
    }
}
