/*
 * Serves profile reads, updates and interest lists by forwarding each optional Bundle to a
 * ProfileDataStore. The store comes from DataStoreFactory rather than the constructor, and every
 * public method returns the store's RxJava Observable unchanged.
 */
package pro.theboard.network.data.repositories

import android.os.Bundle

import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.store.DataStoreFactory
import pro.theboard.network.data.store.ProfileDataStore
import pro.theboard.storage.Account

import rx.Observable

class ProfileDataRepository : ProfileRepository {
    /**
     * Built once when the repository is constructed, so every call on this instance goes through
     * the same store.
     */
    private val cloud: ProfileDataStore = DataStoreFactory().createProfileDataStore()

    override fun getProfile(bndl: Bundle?): Observable<*> {
        return cloud.getProfile(bndl)
    }

    override fun updateProfile(bndl: Bundle?): Observable<*> {
        return cloud.updateProfile(bndl)
    }

    /**
     * Returns Observable<List<Interest>> where the interface declares Observable<*>. Kotlin
     * accepts the narrower return type in an override, so callers holding this class get typed
     * items.
     */
    override fun getInterests(bndl: Bundle?): Observable<List<Interest>> {
        return cloud.getInterests(bndl)
    }

    // Marks the given interests that the stored profile already has; with no stored interests, marks and saves all of them
    private fun mergeUserInterests(interests: List<Interest>?): List<Interest> {
        val account = Account.getUserProfile()
        val userInterests = account.interests
        if (interests!!.isEmpty()) {
            return userInterests
        }
        if (userInterests.size == 0) {
            for (interest in interests) {
                interest.isMarked = true
            }
            account.saveInterests(interests)
        } else {
            val markedInterests: MutableList<Interest> = interests.filter {
                userInterests.contains(it)
            }.toMutableList()
            for (interest in markedInterests) {
                interest.isMarked = true
            }
        }
        return interests
    }
}
