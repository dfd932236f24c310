/*
 * Maps five social networks between enum constants, lowercase string keys and capitalised display
 * titles, in both directions.
 */
package pro.theboard.common.home

enum class SocialType {
    FACEBOOK,
    LINKEDIN,
    INSTAGRAM,
    TWITTER,
    YOUTUBE;

    /**
     * Returns the lowercase key that initSocialType accepts, so initSocialType(x.getStringValue())
     * gives back x for each constant.
     */
    fun getStringValue(): String {
        when (this) {
            FACEBOOK -> return "facebook"
            LINKEDIN -> return "linkedin"
            INSTAGRAM -> return "instagram"
            TWITTER -> return "twitter"
            YOUTUBE -> return "youtube"
        }
    }

    fun getTitleString(): String {
        when (this) {
            FACEBOOK -> return "Facebook"
            LINKEDIN -> return "Linkedin"
            INSTAGRAM -> return "Instagram"
            TWITTER -> return "Twitter"
            YOUTUBE -> return "Youtube"
        }
    }

    companion object {
        /**
         * Matches only the exact lowercase key; a different case such as "Facebook", an empty
         * string or an unknown name gives null.
         */
        fun initSocialType(type: String): SocialType? {
            return when (type) {
                "facebook" -> SocialType.FACEBOOK
                "linkedin" -> SocialType.LINKEDIN
                "instagram" -> SocialType.INSTAGRAM
                "twitter" -> SocialType.TWITTER
                "youtube" -> SocialType.YOUTUBE
                else -> null
            }
        }
    }
}
