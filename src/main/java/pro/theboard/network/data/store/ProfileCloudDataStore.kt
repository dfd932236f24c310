/*
 * Serves profile data from ProfileService REST calls and returns the service's Observables
 * unchanged. getProfile sends the stored user hash as a CUSTOMER authorization value.
 * updateProfile builds a Profile from Bundle keys plus the interests stored on the account.
 * updateProfile and getInterests authorize with AUTHORIZATION_TAG, which this class does not
 * define.
 */
package pro.theboard.network.data.store

import android.os.Bundle

import pro.theboard.network.data.api.ProfileService
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.storage.Account
import pro.theboard.storage.BaseAccount

import rx.Observable

/**
 * Cloud data store class.
 * Retrieves data from the cloud.
 */
internal class ProfileCloudDataStore : BaseDataStore, ProfileDataStore {

    /**
     * Retrieve Android data service.
     */
    private val restApi: ProfileService

    /**
     * Constructor of the class
     *
     * @param restApi Android data service.
     */
    internal constructor(restApi: ProfileService) : super() {
        this.restApi = restApi
    }

    override fun getProfile(data: Bundle?): Observable<Profile> {
        // The data bundle is ignored here. The header becomes "CUSTOMER " followed by the
        // account's userHash.
        return restApi.getProfile("application/json", "CUSTOMER " + Account.getUserProfile().userHash)
    }

    override fun updateProfile(data: Bundle?): Observable<Profile> {
        val profile = Profile()
        // A null bundle throws NullPointerException before any request is built.
        data?.run {
            profile.firstName = getString("pro.theboard.hyvinka_first_name", null)
            profile.lastName = getString("pro.theboard.hyvinka_last_name", null)
            profile.zipcode = getString("pro.theboard.hyvinka_zipcode", null)
            profile.email = getString("pro.theboard.hyvinka_email", null)
            val genderOrdinal = getInt("pro.theboard.hyvinka_gender", -1)
            // Only ordinals above 0 are mapped. A stored 0 gives a null gender, just as a missing
            // key (-1) does. An ordinal beyond the enum's size throws
            // ArrayIndexOutOfBoundsException.
            if ( genderOrdinal > 0) {
                profile.gender = Gender.values()[genderOrdinal]
            } else {
                profile.gender = null
            }
            profile.birthdayDate = getString("pro.theboard.hyvinka_birthday", null)
        } ?: throw NullPointerException()

        val account: BaseAccount = Account.getUserProfile()

        // Interests come from the stored account, not from the bundle.
        profile.selectedInterests = account.interests
        return restApi.updateProfile("application/json", AUTHORIZATION_TAG, profile)
    }

    override fun getInterests(data: Bundle?): Observable<List<Interest>> {
        return restApi.getInterests("application/json", AUTHORIZATION_TAG)
    }
}
