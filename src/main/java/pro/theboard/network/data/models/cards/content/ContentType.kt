/*
 * Gives each content kind the string code stored in its type property.
 */
package pro.theboard.network.data.models.cards.content

/**
 * The interactive kinds come in three forms that share a base code, while INFO, IMAGE and VIDEO
 * have only the base form.
 */
enum class ContentType(val type: String) {

    INFO("promo"),

    IMAGE("image"),

    VIDEO("video"),
    INPUT("input"),
    YESNO("yes_no"),
    SINGLE("choose_one"),

    MULTI("choose_many"),
    UPLOAD("upload"),
    RANGE("scale_range"),
    RATING("rating"),

    VOTE("like_dislike"),
    REACTION("reaction"),

    /**
     * Poll forms append _poll to the base code, so SINGLE with choose_one becomes SINGLE_POLL with
     * choose_one_poll.
     */
    INPUT_POLL("input_poll"),
    SINGLE_POLL("choose_one_poll"),
    MULTI_POLL("choose_many_poll"),
    RANGE_POLL("scale_range_poll"),
    YESNO_POLL("yes_no_poll"),
    VOTE_POLL("like_dislike_poll"),
    REACTION_POLL("reaction_poll"),
    RATING_POLL("rating_poll"),
    UPLOAD_POLL("upload_poll"),

    /**
     * Result forms append _res instead, so RANGE with scale_range becomes RANGE_RESULT with
     * scale_range_res.
     */
    INPUT_RESULT("input_res"),
    YESNO_RESULT("yes_no_res"),
    SINGLE_RESULT("choose_one_res"),
    MULTI_RESULT("choose_many_res"),
    UPLOAD_RESULT("upload_res"),
    RANGE_RESULT("scale_range_res"),
    RATING_RESULT("rating_res"),
    VOTE_RESULT("like_dislike_res"),
    REACTION_RESULT("reaction_res")
}
