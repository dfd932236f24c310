/*
 * Declares the profile operations a repository must offer: loading interest categories, joining
 * and leaving an access group, and loading or saving a profile. Each suspend method takes its
 * request parameters in a non-null Bundle and returns LiveData that wraps the result.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile

interface BoardProfileRepository {
    suspend fun fetchCategories(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Interest>>>
    suspend fun joinAccessGroup(bndl: Bundle): LiveData<LiveDataValueWrapper<AccessGroup>>
    suspend fun unjoinAccessGroup(bndl: Bundle): LiveData<LiveDataValueWrapper<Any>>
    suspend fun fetchProfile(bndl: Bundle): LiveData<LiveDataValueWrapper<Profile>>
    suspend fun saveProfile(bndl: Bundle): LiveData<LiveDataValueWrapper<Profile>>
}
