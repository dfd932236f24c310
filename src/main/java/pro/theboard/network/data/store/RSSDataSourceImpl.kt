/*
 * Fetches RSS categories, feeds and single items through the API service and keeps favourites in
 * the local store, exposing every result as LiveData. Raw network results go into private
 * MutableLiveData fields. For categories and the feed, MediatorLiveData sources then reshape each
 * result before observers see it: categories are merged with the selection state in the user
 * profile, and feed items are flagged against stored favourites. The user profile in Account is
 * shared state: the category step writes the selection there, and fetchRssFeed reads it back to
 * build the category filter.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.text.TextUtils

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.BoardRSSApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.storage.Account

import retrofit2.HttpException

class RSSDataSourceImpl(private val rssApiService: BoardRSSApiService, private val localRssStore: RssDataStore) : AbstractDataSource(), RSSDataSource {

    /**
     * Holds the raw category names from the network; categoriesRssCategories republishes them as
     * RSSCategory objects.
     */
    private val categoriesRssCategoriesLiveData = MutableLiveData<LiveDataValueWrapper<List<String>>>()
    private val categoriesRssCategories = MediatorLiveData<LiveDataValueWrapper<List<RSSCategory>>>()

    private val favouriteRssFeedLiveData = MutableLiveData<LiveDataValueWrapper<RssFeed>>()
    private val favouriteRssFeed: LiveData<LiveDataValueWrapper<RssFeed>> = favouriteRssFeedLiveData

    private val rssFeedLiveData = MutableLiveData<LiveDataValueWrapper<RssFeed>>()
    private val rssFeed = MediatorLiveData<LiveDataValueWrapper<RssFeed>>()

    private val rssItemLiveData = MutableLiveData<LiveDataValueWrapper<RssItem>>()
    private val rssItem: LiveData<LiveDataValueWrapper<RssItem>> = rssItemLiveData

    private val favouriteRssLiveData = MutableLiveData<LiveDataValueWrapper<Any>>()
    private val favouriteRss: LiveData<LiveDataValueWrapper<Any>> = favouriteRssLiveData

    init {
        /**
         * Observes network result of RSS CATEGORIES request
         *
         * On success Observer saves RSS categories state in the user profile.
         *
         * When more than one category is fetched, a category deselected in the user profile stays deselected
         */
        categoriesRssCategories.addSource(categoriesRssCategoriesLiveData, object : Observer<LiveDataValueWrapper<List<String>>> {
            // This source runs only while categoriesRssCategories has an active observer, so the
            // profile is updated only then; a null wrapper is ignored.
            override fun onChanged(categoriesWrapper: LiveDataValueWrapper<List<String>>?) {
                if (categoriesWrapper?.value != null) {
                    val userProfile = Account.getUserProfile()
                    val userRssCategories = userProfile.rssCategories
                    val newRssCategories = ArrayList<RSSCategory>()

                    for (category in categoriesWrapper.value!!) {
                        val newRssCategory = RSSCategory(category, true)

                        // For fetched ["news","sport"] with "sport" deselected in the profile, the
                        // result is news=selected and sport=deselected. A single fetched category
                        // is always selected, whatever the profile holds. Matching uses
                        // RSSCategory equality.
                        if (categoriesWrapper.value!!.size > 1 && userRssCategories.contains(newRssCategory)) {
                            val newRssCategoryIndex = userRssCategories.indexOf(newRssCategory)

                            if (newRssCategoryIndex >= 0 && userRssCategories[newRssCategoryIndex].isSelected.not()) {
                                newRssCategory.isSelected = false
                            }
                        }

                        newRssCategories.add(newRssCategory)
                    }

                    // The saved list holds only the categories returned by this response, in
                    // response order.
                    Account.getUserProfile().saveRssCategoriesState(newRssCategories)
                    categoriesRssCategories.value = LiveDataValueWrapper(value = newRssCategories, localizrMessage = categoriesWrapper.localizrMessage, code = categoriesWrapper.code)
                } else if (categoriesWrapper != null){
                    // On failure, observers get a null value with the original message, code and
                    // success flag.
                    categoriesRssCategories.value = LiveDataValueWrapper(value = null, localizrMessage = categoriesWrapper.localizrMessage, code = categoriesWrapper.code, isSuccessful = categoriesWrapper.isSuccessful)
                }
            }
        })

        /**
         * Observes for succesful result of RSS FEED items fetching from DATA SOURCE and looks for where some current RSS Feed has items which were
         * added to favourites before. If found item already belongs to the Favourites it updates isFavourite property to TRUE and copies its data.
         *
         * Fetched RSS Items are saved to the local store
         */
        rssFeed.addSource(rssFeedLiveData, object : Observer<LiveDataValueWrapper<RssFeed>> {
            override fun onChanged(feedWrapper: LiveDataValueWrapper<RssFeed>?) {
                // A null wrapper or a feed without content publishes nothing.
                var target : MutableList<RssItem>? = feedWrapper?.value?.content

                if (target != null && feedWrapper != null) {
                    val favouritesFeed = localRssStore.getFavouriteRss()

                    for (favouriteItem in favouritesFeed.content) {
                        // contains and indexOf use RssItem equality, so only the first matching
                        // item in the feed is flagged and gets the favourite's data.
                        if (target.contains(favouriteItem)) {
                            val foundItemIndex = target.indexOf(favouriteItem)
                            target[foundItemIndex].isFavourite = true
                            target[foundItemIndex].data = favouriteItem.data
                        }
                    }

                    // target is the same list as the feed content, so the saved items already
                    // carry the favourite flags set above.
                    localRssStore.save(feedWrapper.value!!.content)
                    feedWrapper.value!!.content = target
                    // The same wrapper object, now mutated, is published to feed observers.
                    rssFeed.value = feedWrapper
                }
            }
        })
    }

    override fun getCategoriesRssCategories(): LiveData<LiveDataValueWrapper<List<RSSCategory>>> {
        return categoriesRssCategories
    }

    override fun getFavouriteRssFeed(): LiveData<LiveDataValueWrapper<RssFeed>> {
        return favouriteRssFeed
    }

    override fun getRssFeed(): LiveData<LiveDataValueWrapper<RssFeed>> {
        return rssFeed
    }

    override fun getRssItem(): LiveData<LiveDataValueWrapper<RssItem>> {
        return rssItem
    }

    override fun getFavouriteRss(): LiveData<LiveDataValueWrapper<Any>> {
        return favouriteRss
    }

    override suspend fun fetchRssCategories(bndl: Bundle?) {
        handleNetworkRequest(categoriesRssCategoriesLiveData, rssApiService.fetchRssCategories(), this::handleRSSErrors)
    }

    override suspend fun fetchRssFeed(bndl: Bundle?) {
        // A null bundle throws here; paging defaults to 10 items from offset 0.
        val limit = bndl!!.getInt("pro.theboard.hyvinka_limit", 10)
        val offset = bndl.getInt("pro.theboard.hyvinka_offset", 0)
        val userRssCategories = Account.getUserProfile().getRssCategories()
        val parameters = ArrayList<String>()

        // Collects the names of selected categories, skipping any category whose name is null.
        for (i in userRssCategories.indices) {
            if (userRssCategories[i].isSelected) {
                userRssCategories[i].name?.let {
                    parameters.add(it)
                }
            }
        }

        // With no selected category, the feed is requested without a category filter.
        if(parameters.isEmpty()){
            handleNetworkRequest(rssFeedLiveData, rssApiService.fetchRssFeed(limit = limit, offset = offset), this::handleRSSErrors)
            return
        }
        
        // For example, ["news","sport"] becomes "news,sport".
        val category = TextUtils.join(",", parameters)
        handleNetworkRequest(rssFeedLiveData, rssApiService.fetchRssFeed(limit = limit, offset = offset, category = category), this::handleRSSErrors)
    }

    override suspend fun fetchFavouriteFeed(bndl: Bundle?) {
        val favouritesFeed = localRssStore.getFavouriteRss()
        // postValue allows this to run off the main thread; the wrapper carries only the value,
        // with no code or message.
        favouriteRssFeedLiveData.postValue(LiveDataValueWrapper(value = favouritesFeed))
    }

    override suspend fun fetchRssItem(bndl: Bundle?) {
        // A missing id reads as 0.
        val rssId = bndl!!.getInt("pro.theboard.hyvinka_rss_id")
        handleNetworkRequest(rssItemLiveData, rssApiService.fetchRssItem(rssId = rssId), this::handleRSSErrors)
    }

    override suspend fun addToFavouritesRssItem(bndl: Bundle?) {
        // The clear flag takes precedence; otherwise the item id defaults to -1 and the favourite
        // flag to false when absent.
        if(bndl!!.getBoolean("clear_favourites_rss", false)){
            localRssStore.resetFavouriteRSS()
        } else {
            localRssStore.addRssItemToFavourite(bndl.getInt(RssItem.RSS_ID, -1), bndl.getBoolean("pro.theboard.hyvinka_favourite"))
        }
    }

    /**
     * Maps an HTTP failure to the message shown to the user. For code 200 this is the generic
     * network-troubles string, formatted with an empty argument; for any other code it is the
     * exception's localized message.
     */
    private fun handleRSSErrors(requestError: HttpException): String = if (requestError.code() == 200) {
        Sydalio.getString(R.string.dialog_network_troubles, "")
    } else {
        requestError.localizedMessage
    }
}
