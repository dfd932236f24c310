/*
 * Declares profile event callbacks; interests apply passes total and selected counts with an
 * interests String, saved-opened a card count, share a media name.
 */
package pro.theboard.analitics

interface ProfileEvents {

    fun profileButtonClicked()

    fun profileSavedCardsClicked()

    fun profileSettings()

    fun profileUserInformation()

    fun profileInterestsApply( total: Int, seleted: Int, interests: String)

    fun profileAccessGroups()

    fun profileSyncAccounts()

    fun profileWipeData()

    fun profileSavedOpened(numberOfCards: Int)

    fun profileSupportRequest()

    fun profileApplicationShare(socMEdia: String)

}
