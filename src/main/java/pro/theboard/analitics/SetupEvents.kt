/*
 * Declares callbacks for setup steps (zip, map, interests, name, birthday, gender, confirmation),
 * mostly in apply and skip pairs; most take a Boolean whose meaning the interface does not define.
 */
package pro.theboard.analitics

interface SetupEvents {

    fun setupZipApply( value:Boolean )

    fun setupZipSkip( value:Boolean )

    fun setupZipMapApply( value:Boolean )

    fun setupZipMapFind()

    /**
     * Interests arrive as one String of selected names.
     */
    fun setupInterestsApply(selected_interests_names: String)

    fun setupInterestsSkip(selected_interests_names: String)

    fun setupNameApply(boolean: Boolean)

    fun setupNameSkip(boolean: Boolean)

    fun setupBirthdayApply(boolean: Boolean)

    fun setupBirthdaySkip(boolean: Boolean)

    fun setupGenderSkip(boolean: Boolean)

    fun setupGenderApply(boolean: Boolean)

    fun setupConfirmationCancel()

    fun setupConfirmationSave(boolean: Boolean)

    fun setupConfirmationNotSave(boolean: Boolean)

}
