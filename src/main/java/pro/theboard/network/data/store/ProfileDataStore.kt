package pro.theboard.network.data.store

import android.os.Bundle

import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile

import rx.Observable

/**
 * Profile repository.
 * Retrieves data from the cloud.
 */
interface ProfileDataStore {

    /**
     * Get the user profile from the data store
     * @return The Observable that will emit the user profile
     */
    fun getProfile(data: Bundle?): Observable<Profile>

    /**
     * Update user profile in the data store
     * @param data Bundle with the profile fields to update
     * @return The updated user profile
     */
    fun updateProfile(data: Bundle?): Observable<Profile>

    /**
     * Get the interests list from the data store
     * @return The Observable that will emit list of interests
     */
    fun getInterests(data: Bundle?): Observable<List<Interest>>
}
