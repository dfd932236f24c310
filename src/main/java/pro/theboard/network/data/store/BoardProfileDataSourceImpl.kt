/*
 * Implements the profile operations on top of ProfileApiService and the locally stored Account
 * profile. Each suspend method builds a request from its Bundle, filling gaps from the saved
 * profile. It then hands the target LiveData, the API call and an error-to-message mapper to the
 * inherited handleNetworkRequest. Interest results take an extra step: they land in a private
 * LiveData that the init block transforms before they reach the exposed stream.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.handleAccessGroupError

import retrofit2.HttpException

class BoardProfileDataSourceImpl(private val apiService: ProfileApiService)
    : AbstractDataSource(), BoardProfileDataSource {

    /**
     * Raw interest results, never exposed directly; only the mediator set up in init reads them.
     */
    private val interestsLiveData = MutableLiveData<LiveDataValueWrapper<List<Interest>>>()
    /**
     * Exposed through fethInterests; as a MediatorLiveData it only receives interestsLiveData
     * updates while it has active observers.
     */
    private val interests = MediatorLiveData<LiveDataValueWrapper<List<Interest>>>()
    override val fethInterests: LiveData<LiveDataValueWrapper<List<Interest>>>
        get() = interests

    private val updateProfileLiveData = MutableLiveData<LiveDataValueWrapper<Profile>>()
    override val updateProfile: LiveData<LiveDataValueWrapper<Profile>>
        get() = updateProfileLiveData

    private val profileLiveData = MutableLiveData<LiveDataValueWrapper<Profile>>()

    override val profile: LiveData<LiveDataValueWrapper<Profile>>
        get() = profileLiveData


    private val unjoinAccessGroupLiveData = MutableLiveData<LiveDataValueWrapper<Any>>()
    override val unjoinAccessGroup: LiveData<LiveDataValueWrapper<Any>>
        get() = unjoinAccessGroupLiveData

    private val joinAccessGroupLiveData = MutableLiveData<LiveDataValueWrapper<AccessGroup>>()
    override val joinAccessGroup: LiveData<LiveDataValueWrapper<AccessGroup>>
        get() = joinAccessGroupLiveData

    init {
        // Stores fetched interests and marks those the user has already selected
        interests.addSource(interestsLiveData) { result ->
            val profile = Account.getUserProfile()
            var selectedInterests = profile.interests
            // A wrapper with a null value is dropped here, so observers see no emission for it.
            if (result?.value != null) {
                Account.getUserProfile().saveCardsCategories(result.value)
                for (it in result.value) {
                    // marked is assigned rather than only raised, so an interest absent from the
                    // profile's selection is unmarked; the match relies on Interest equality.
                    it.marked = selectedInterests.contains(it)
                }
                interests.value = LiveDataValueWrapper(result.value, result.localizrMessage, result.code)
            }
        }

    }


    /**
     * Builds a fresh Profile in which each bundle key overrides and each missing key falls back to
     * the saved profile. For example, a bundle holding only a zipcode sends the saved name and
     * birthday with the new zipcode.
     */
    override suspend fun saveProfile(bundle: Bundle) {
        val savedProfile = Account.getUserProfile()
        val profile = Profile()
        profile.birthdayDate = bundle.getString("pro.theboard.hyvinka_birthday", savedProfile.birthdayString)
        profile.firstName = bundle.getString("pro.theboard.hyvinka_first_name", savedProfile.firstName)
        profile.lastName = bundle.getString("pro.theboard.hyvinka_last_name", savedProfile.lastName)
        profile.zipcode = bundle.getString("pro.theboard.hyvinka_zipcode", savedProfile.zipcode)

        profile.selectedInterests = bundle.getParcelableArrayList("pro.theboard.hyvinka_interests")
        // An empty list counts as missing, so this call cannot clear all interests; the saved ones
        // are sent instead.
        if (profile.selectedInterests.isNullOrEmpty()) profile.selectedInterests = savedProfile.interests
        val genderName = bundle.getString("pro.theboard.hyvinka_gender", "")
        // A missing or empty name gives Not_selected; any other name must match a Gender constant
        // exactly, or valueOf throws IllegalArgumentException.
        var gender = if (genderName.isNullOrEmpty()) Gender.Not_selected else Gender.valueOf(genderName)
        // Not_selected is never assigned, so the profile keeps whatever gender Profile() starts
        // with.
        if (gender != Gender.Not_selected) {
            profile.gender = gender
        }

        handleNetworkRequest(updateProfileLiveData, apiService.saveProfile(profile = profile),
                ::handleProfileErrors)
    }

    override suspend fun fetchProfile(bundle: Bundle) {
        val savedProfile = Account.getUserProfile()
        // The hash comes from board_token_hash or else the saved userHash, so a hash abc yields
        // the header CUSTOMER abc.
        val header = "CUSTOMER ${bundle.getString("board_token_hash", savedProfile.userHash)}"
        handleNetworkRequest(profileLiveData, apiService.getProfile(hash = header), ::handleProfileErrors)
    }


    /**
     * The bundle is unused, and observers see the results only after the init transform.
     */
    override suspend fun fetchInterests(bundle: Bundle) {
        handleNetworkRequest(interestsLiveData, apiService.fetchInterests(), ::handleProfileErrors)
    }

    override suspend fun unjoinAccessGroup(bundle: Bundle) {
        handleNetworkRequest(unjoinAccessGroupLiveData,
                apiService.unjoinAccessGroup(id = ProfileApiService.UnjoinAccessGroupRequest(bundle.getInt("access_group", 0))),
                ::handleAccessGroupErrors)
    }

    override suspend fun joinAccessGroup(bundle: Bundle) {
        // Reads the same access_group key as unjoin, but as a String pin; a missing key gives an
        // empty pin.
        handleNetworkRequest(joinAccessGroupLiveData,
                apiService.joinAccessGroup(pin = ProfileApiService.JoinAccessGroupRequest(bundle.getString("access_group", ""))),
                ::handleAccessGroupErrors)
    }

    /**
     * Non-200 codes get their message from the handleAccessGroupError extension; a 200 code gets
     * the generic network-troubles string.
     */
    private fun handleAccessGroupErrors(e: HttpException): String {
        return if (e.code() != 200) e.handleAccessGroupError() else Sydalio.getString(R.string.dialog_network_troubles, "")
    }

    /**
     * A 200 code returns the exception's own localized message; every other code gets the generic
     * network-troubles string.
     */
    private fun handleProfileErrors(e: HttpException): String {
        return if (e.code() == 200) e.localizedMessage else Sydalio.getString(R.string.dialog_network_troubles, "")
    }
}
