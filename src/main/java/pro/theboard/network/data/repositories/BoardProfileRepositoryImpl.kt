/*
 * Wraps a profile data source in suspend calls that each switch to the IO dispatcher, start a
 * data-source request and return that source's matching LiveData, so callers get results by
 * observing rather than from the return value. A permanent observer on the source's profile
 * LiveData sends each emitted profile to persistFetchedProfile, which copies it into the current
 * Account in the background.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.store.BoardProfileDataSource
import pro.theboard.storage.Account

class BoardProfileRepositoryImpl(private val dataSource: BoardProfileDataSource) :
    BoardProfileRepository {

    init {
        // Every profile delivered by the data source is copied into the local account store
        dataSource.profile.observeForever {
            // The wrapper itself may be null, and so may its value; either way null is passed on
            // and nothing is written.
            persistFetchedProfile(it?.value)
        }
    }

    override suspend fun fetchCategories(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Interest>>> {
        // The request call runs first and the LiveData is the block's last expression, so the
        // caller gets the property only after the request method returns.
        return withContext(Dispatchers.IO) {
            dataSource.fetchInterests(bndl)
            dataSource.fethInterests
        }
    }

    override suspend fun saveProfile(bndl: Bundle): LiveData<LiveDataValueWrapper<Profile>> {
        return withContext(Dispatchers.IO) {
            dataSource.saveProfile(bndl)
            dataSource.updateProfile
        }
    }

    override suspend fun fetchProfile(bndl: Bundle): LiveData<LiveDataValueWrapper<Profile>> {
        return withContext(Dispatchers.IO) {
            dataSource.fetchProfile(bndl)
            dataSource.profile
        }
    }

    /**
     * Null counts fall back to zero, so a profile with answeredCards null and savedCards 3 stores
     * 0 and 3.
     */
    private fun persistFetchedProfile(newProfile: Profile?) {
        // GlobalScope means this write is neither awaited nor cancelled with any caller, so code
        // reading Account right after an emission may still see the old fields.
        GlobalScope.launch(Dispatchers.IO) {
            newProfile?.run {
                Account.getCurrentAcount().apply {
                    this.firstName = newProfile.firstName
                    this.lastName = newProfile.lastName
                    this.birthday = newProfile.birthday
                    this.birthdayString = newProfile.birthdayDate
                    this.email = newProfile.email
                    this.zipcode = newProfile.zipcode
                    this.gender = newProfile.gender
                    this.saveInterests(newProfile.selectedInterests)
                    this.saveAccessGroups(newProfile.accessGroups)
                    this.cardsAnswered = newProfile.answeredCards ?: 0
                    this.cardsSaved = newProfile.savedCards ?: 0
                    this.cardsViewed = newProfile.viewedCards ?: 0
                }

            }

        }

    }

    override suspend fun unjoinAccessGroup(bndl: Bundle): LiveData<LiveDataValueWrapper<Any>> {
        return withContext(Dispatchers.IO) {
            dataSource.unjoinAccessGroup(bndl)
            dataSource.unjoinAccessGroup
        }
    }

    override suspend fun joinAccessGroup(bndl: Bundle): LiveData<LiveDataValueWrapper<AccessGroup>> {
        return withContext(Dispatchers.IO) {
            dataSource.joinAccessGroup(bndl)
            dataSource.joinAccessGroup
        }
    }


}
