package pro.theboard.network.data.models.profile

import com.google.gson.annotations.SerializedName

/**
 * The user's profile as the server keeps it; a field left null is left unchanged by a save.
 */
data class Profile(
        @SerializedName("first_name")
        var firstName: String? = null,
        @SerializedName("last_name")
        var lastName: String? = null,
        @SerializedName("birthday")
        var birthday: Long? = null,
        @SerializedName("birthday_date")
        var birthdayDate: String? = null,
        @SerializedName("email")
        var email: String? = null,
        @SerializedName("zipcode")
        var zipcode: String? = null,
        @SerializedName("gender")
        var gender: Gender? = null,
        @SerializedName("interests")
        var selectedInterests: List<Interest>? = null,
        @SerializedName("access_groups")
        var accessGroups: List<AccessGroup>? = null,
        @SerializedName("answered_cards")
        var answeredCards: Int? = null,
        @SerializedName("saved_cards")
        var savedCards: Int? = null,
        @SerializedName("viewed_cards")
        var viewedCards: Int? = null
)
