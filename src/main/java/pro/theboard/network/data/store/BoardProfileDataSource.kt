/*
 * Contract for profile operations: each suspend call takes its inputs in a Bundle and reports its
 * outcome through a paired LiveData of LiveDataValueWrapper, so callers start a call and then
 * observe the matching property instead of reading a return value.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile

interface BoardProfileDataSource {

    val updateProfile: LiveData<LiveDataValueWrapper<Profile>>


    suspend fun saveProfile(bundle: Bundle)

    suspend fun fetchProfile(bundle: Bundle)

    val profile: LiveData<LiveDataValueWrapper<Profile>>


    suspend fun fetchInterests(bundle: Bundle)

    val fethInterests: LiveData<LiveDataValueWrapper<List<Interest>>>


    /**
     * The function and the property share a name, which Kotlin allows because calls and property
     * reads resolve separately.
     */
    suspend fun unjoinAccessGroup(bundle: Bundle)

    val unjoinAccessGroup: LiveData<LiveDataValueWrapper<Any>>


    suspend fun joinAccessGroup(bundle: Bundle)

    val joinAccessGroup: LiveData<LiveDataValueWrapper<AccessGroup>>
}
