/*
 * Holds the state behind the feedback screens: a paged feed, category filters, comments, joins,
 * photo uploads and new submissions, each exposed as LiveData that views observe. Many public
 * methods build a Bundle of request parameters, start an Rx request against the cloud or local
 * FeedbackRepository, post the result into a private MutableLiveData and return it, so one call
 * both starts work and hands back the stream. The feed merges two sources: whatever feedbackCloud
 * or feedbackLocal posts is forwarded into the MediatorLiveData feed, and the latest post wins.
 * Connectivity broadcasts, subscribed on ON_CREATE and disposed on ON_DESTROY, update
 * networkState, which getFeed reads to decide whether to call the cloud. The saved category
 * selection is added as a filter to every feed query.
 */
package pro.theboard.common.fragments.feedback.incidents

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ViewModel
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils

import com.cantrowitz.rxbroadcast.RxBroadcast

import io.reactivex.disposables.Disposable

import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import pro.theboard.BoardApp
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.adapter.filter.FilterCategoryAdapter
import pro.theboard.network.data.models.feedback.Comment
import pro.theboard.network.data.models.feedback.Feed
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.repositories.FeedbackRepository
import pro.theboard.network.data.repositories.RepositoryFactory
import pro.theboard.network.domain.executors.DefaultExecutor
import pro.theboard.network.domain.executors.DefaultPostExecutionSubscriber
import pro.theboard.network.domain.executors.DefaultSubscriber
import pro.theboard.utils.NetworkUtil
import pro.theboard.utils.extensions.transformStringForUrl

import rx.Observable
import rx.schedulers.Schedulers

/**
 * As a LifecycleObserver, subscribe and unSubscribe follow the owner's create and destroy events;
 * as a ViewModel, its LiveData keeps the last values across configuration changes.
 */
class FeedbackModelView : ViewModel(), LifecycleObserver {
    /**
     * Carried in NetworkState; subscribe sets SUCCESS when a network is available and NO_NETWORK
     * otherwise.
     */
    enum class NetworkStatus {
        NONE,
        SUCCESS,
        NO_NETWORK
    }
    /**
     * Tags feed wrappers and upload results: LOADING is a placeholder posted before some requests,
     * ERROR comes with an empty Feed, SUCCESS with data.
     */
    enum class RequestStatus {
        SUCCESS,
        LOADING,
        ERROR
    }
    /**
     * join holds the state after the call: true once joined, false once left.
     */
    data class JoinFeedback(val feedbackId: Int, val join: Boolean)

    /**
     * On failure, source is a new ImageIncident built from the file path, since the server
     * returned none.
     */
    data class ImageUploadProcessWrapper(val source: ImageIncident, val status: RequestStatus)

    /**
     * Created in subscribe and disposed in unSubscribe.
     */
    private var mNetworkSubscription: Disposable? = null

    /**
     * Parameters of the latest getFeed call, read by the init helpers through applyBundle.
     */
    private var bundle: Bundle? = null

    /**
     * Full category list from the server; becomes an empty list when the request fails.
     */
    private val filteredCategories = MutableLiveData<MutableList<FilterCategory>>()
    /**
     * The user's selection, used to build the category filter of every feed query; seeded with the
     * fetched list while it is null or empty.
     */
    private val savedCategories = MutableLiveData<MutableList<FilterCategory>>()
    /**
     * The feedback currently open; submitFeedback also reports through it, with null on failure or
     * the new item once it has been cached.
     */
    private val activeFeedback = MutableLiveData<Feedback>()
    private val uploadPhotoLiveData = MutableLiveData<ImageUploadProcessWrapper>()
    /**
     * Result of addComment: the stored comment, null on failure, or an empty Comment when called
     * without one.
     */
    private val activeFeedbackComment = MutableLiveData<Comment>()
    /**
     * Posted only when a join or leave request completes; errors leave it unchanged.
     */
    private val activeFeedbackJoinStatus = MutableLiveData<JoinFeedback>()

    /**
     * Local feed snapshot filled by localFeed and informOfNewFeedback; it is not a source of feed.
     */
    private val feedbackMap = MutableLiveData<FeedbackWrapper>()
    /**
     * Local and cloud feed results; both forward into feed.
     */
    private val feedbackLocal = MutableLiveData<FeedbackWrapper>()
    private val feedbackCloud = MutableLiveData<FeedbackWrapper>()
    private val singleFeedback = MutableLiveData<Feedback>()

    /**
     * Values are forwarded unchanged, so observers see local and cloud results in arrival order
     * and use offset and needToClearOldData to place them.
     */
    private val feed = MediatorLiveData<FeedbackWrapper>()
    /**
     * The local repository mirrors cloud writes: joins, comments and new feedback are written to
     * it after the cloud call succeeds.
     */
    private val repositiryCloud: FeedbackRepository = RepositoryFactory.getCloudFeedbackRepository()
    private val repositiryLocal: FeedbackRepository = RepositoryFactory.getLocalFeedbackRepository()
    private val feedbackComments = MutableLiveData<List<Comment>>()

    /**
     * Starts as online/SUCCESS so getFeed can reach the cloud before the first broadcast; getFeed
     * and initLocalFeedLiveData dereference its value with !!, relying on this initial value.
     */
    val networkState = MutableLiveData<NetworkState>()
    /**
     * Selected tab index, 0 at start, changed through saveTabState.
     */
    val tabState = MutableLiveData<Int>()

    /**
     * Resets the comment streams when the ViewModel is discarded; the other LiveData keep their
     * values.
     */
    override fun onCleared() {
        super.onCleared()
        activeFeedbackComment.value = null
        feedbackComments.value = null
    }

    /**
     * Runs after the property initialisers above, so networkState, tabState and both feed sources
     * already exist.
     */
    init {
        networkState.value = NetworkState()
        tabState.value = 0

        // Each source overwrites feed outright; no content is merged here.
        feed.addSource(feedbackCloud, { t ->
            feed.value = t
        })
        feed.addSource(feedbackLocal, { t ->
            feed.value = t
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun subscribe() {
        // Each connectivity broadcast is mapped to the current availability reported by
        // NetworkUtil, then turned into a NetworkState.
        mNetworkSubscription = RxBroadcast.fromBroadcast(BoardApp.context, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                .map { NetworkUtil.isNetworkAvailable(BoardApp.context) }
                .subscribe {
                    val status =
                            if (it) {
                                // Reading the categories getter starts a fresh category request,
                                // so regaining the network refreshes the filter list; the returned
                                // LiveData is discarded.
                                categories
                                NetworkStatus.SUCCESS
                            } else {
                                NetworkStatus.NO_NETWORK
                            }
                    // Observers are notified on every broadcast, even when availability has not
                    // changed, because setValue dispatches regardless of equality.
                    networkState.value = NetworkState(it, status)
                }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun unSubscribe() {
        // Disposes only if still active, so a repeated destroy event does nothing.
        mNetworkSubscription?.let { if (!it.isDisposed) it.dispose() }
    }

    /**
     * offset echoes the requested offset, so observers can tell the first page (0) from an
     * appended page; needToClearOldData is passed through from the caller unchanged.
     */
    data class FeedbackWrapper(
            val liveFeed: Feed?,
            var state: RequestStatus = RequestStatus.SUCCESS,
            var needToClearOldData: Boolean = false,
            var offset: Int
    )

    /**
     * The defaults mean online with SUCCESS, the state assumed before any broadcast arrives.
     */
    data class NetworkState(val isNetworkAvailable: Boolean = true, val status: NetworkStatus = NetworkStatus.SUCCESS)

    /**
     * Falls back to Bundle.EMPTY when getFeed has not run yet, so the repository receives no
     * parameters.
     */
    private fun applyBundle() = bundle ?: Bundle.EMPTY

    /**
     * Fetches one item from the cloud by id, passing -1 on as it is; every call posts into the
     * same singleFeedback, so a failure replaces an earlier item with null.
     */
    fun getSingleFeedback(feedbackId: Int = -1): LiveData<Feedback> {
        val bundle = Bundle()
        bundle.putInt(Feedback.FEEDBACK_ID, feedbackId)

        repositiryCloud.getSingleFeedback(bundle)
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .subscribe(object : DefaultSubscriber<Feedback>() {
                    override fun onError(e: Throwable) {
                        singleFeedback.postValue(null)
                    }

                    override fun onNext(feed: Feedback) {
                        singleFeedback.postValue(feed)
                    }
                })
        return singleFeedback
    }

    /**
     * Example: getFeed(offset = 40) skips the local read and, if online, posts a LOADING wrapper
     * for offset 40, then the page or an ERROR wrapper; getFeed() reads locally and, if online,
     * also from the cloud, with no cloud LOADING placeholder.
     */
    fun getFeed(
            offset: Int = 0,
            limit: Int = 20,
            lastId: Int = -1,
            needToClearOldData: Boolean = false
    ): LiveData<FeedbackWrapper> {
        val bundle = Bundle()
        bundle.putInt("pro.theboard.hyvinka_limit", limit)
        bundle.putInt("pro.theboard.hyvinka_offset", offset)
        // -1 means there is no newest-id bound, so the key is left out.
        if (lastId != -1) {
            bundle.putInt("pro.theboard.hyvinka_newest_id", lastId)
        }
        // The filter is the list of checked ids turned into a string and transformed for a URL; it
        // is left out until savedCategories has a value.
        if (savedCategories.value != null) {
            bundle.putString("pro.theboard.hyvinka_category",
                    FilterCategoryAdapter.getCheckedCategoryIds(savedCategories.value).toString().transformStringForUrl())
        }

        // This must happen before the helpers below run, because they read it through applyBundle.
        this.bundle = bundle

        // Only the first page is read from the local repository; later pages come from the cloud
        // alone.
        if (offset == 0) {
            initLocalFeedLiveData(needToClearOldData)
        }
        // A limit of 0 skips the cloud request, and so does being offline.
        if (limit > 0) {
            if (networkState.value!!.isNetworkAvailable)
                initCloudFeedLiveData(needToClearOldData, offset)
        }

        return feed
    }

    /**
     * Each read queries the local repository with the current category filter and replaces
     * feedbackMap with needToClearOldData set; no schedulers are applied here, unlike the other
     * requests, and errors are ignored.
     */
    val localFeed: LiveData<FeedbackWrapper> get() {
        val bundle = Bundle()
        if (savedCategories.value != null) {
            bundle.putString("pro.theboard.hyvinka_category",
                    FilterCategoryAdapter.getCheckedCategoryIds(savedCategories.value).toString().transformStringForUrl())
        }
        repositiryLocal.getFeed(bundle)
                .doOnNext {
                    feedbackMap.value = FeedbackWrapper(it, offset = 0, needToClearOldData = true)
                }
                .subscribe({ }, { })
        return feedbackMap
    }

    /**
     * The 10-second timeout switches the stream to a TimeoutException, which reaches onError like
     * any other failure.
     */
    private fun initCloudFeedLiveData(needToClearOldData: Boolean = false, offset: Int = 0) {
        // Only later pages post a LOADING placeholder with an empty Feed.
        if (offset != 0) {
            feedbackCloud.postValue(FeedbackWrapper(Feed(), RequestStatus.LOADING, needToClearOldData, offset))
        }
        repositiryCloud.getFeed(applyBundle())
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .timeout(10, TimeUnit.SECONDS, rx.Observable.error(TimeoutException()))
                .subscribe(object : DefaultSubscriber<Feed>() {
                    // A failure posts an empty Feed tagged ERROR with the same offset, so the
                    // observer knows which page failed.
                    override fun onError(e: Throwable) {
                        feedbackCloud.postValue(FeedbackWrapper(Feed(), RequestStatus.ERROR, needToClearOldData, offset))
                    }

                    override fun onNext(feed: Feed) {
                        feedbackCloud.postValue(FeedbackWrapper(feed, needToClearOldData = needToClearOldData, offset = offset))
                    }
                })
    }

    /**
     * When offline, a LOADING placeholder at offset 0 is posted before the local read.
     */
    private fun initLocalFeedLiveData(needToClearOldData: Boolean) {
        if (!networkState.value!!.isNetworkAvailable)
            feedbackLocal.postValue(FeedbackWrapper(Feed(), RequestStatus.LOADING, needToClearOldData, 0))

        repositiryLocal.getFeed(applyBundle())
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .subscribe(object : DefaultSubscriber<Feed>() {
                    override fun onError(e: Throwable) {
                        feedbackCloud.postValue(FeedbackWrapper(Feed(), RequestStatus.ERROR, needToClearOldData, 0))
                    }

                    override fun onNext(feed: Feed?) {
                        // while online, an empty local feed is not shown
                        if (networkState.value!!.isNetworkAvailable && (!networkState.value!!.isNetworkAvailable
                                        || feed == null || feed.content.size <= 0)) return
                        // Example: online with 3 cached items, the items are posted; offline with
                        // 0 items, the empty feed is still posted and replaces the LOADING
                        // placeholder.
                        feedbackLocal.postValue(FeedbackWrapper(feed, needToClearOldData = needToClearOldData, offset = 0))
                    }
                })
    }

    /**
     * Every read starts a new cloud request and returns filteredCategories.
     */
    val categories: LiveData<MutableList<FilterCategory>> get() {
        repositiryCloud.getCategoryList()
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .subscribe(object : DefaultSubscriber<MutableList<FilterCategory>>() {
                    override fun onError(e: Throwable) {
                        filteredCategories.postValue(LinkedList())
                    }

                    override fun onNext(t: MutableList<FilterCategory>) {
                        filteredCategories.postValue(t)
                        // Seeds the selection only while nothing is saved, so an earlier choice by
                        // the user survives later refreshes.
                        if (savedCategories.value == null || savedCategories.value!!.isEmpty()) {
                            savedCategories.postValue(t)
                        }
                    }
                })
        return filteredCategories
    }

    /**
     * Uses setValue, so it must be called on the main thread; the next getFeed applies this
     * selection.
     */
    fun saveCheckedCategories(savedCategories: MutableList<FilterCategory>) {
        this.savedCategories.value = savedCategories
    }

    /**
     * Fetches categories only while either list is unset; otherwise the saved selection is
     * returned as it is.
     */
    fun getCheckedCategories(): LiveData<MutableList<FilterCategory>> {
        if (savedCategories.value == null || filteredCategories.value == null) {
            categories
        }
        return savedCategories
    }

    /**
     * Ids of 0 or less send nothing and just return the stream.
     */
    fun joinToConversation(feedbackId: Int = -1, isAlreadyJoined: Boolean = false): LiveData<JoinFeedback> {
        if (feedbackId > 0) {
            val bundle = Bundle()
            bundle.putInt(Feedback.FEEDBACK_ID, feedbackId)

            // The local join or unjoin runs inside map, once for each item the cloud call emits,
            // so the local copy changes only after the server answers.
            val observer = if (isAlreadyJoined) repositiryCloud.unjoinFeedback(bundle).map { repositiryLocal.unjoinFeedback(bundle) }
            else repositiryCloud.joinFeedback(bundle).map { repositiryLocal.joinFeedback(bundle) }

            observer
                    .observeOn(DefaultPostExecutionSubscriber().scheduler)
                    .subscribeOn(Schedulers.from(DefaultExecutor()))
                    .subscribe(object : DefaultSubscriber<Any>() {
                        override fun onError(e: Throwable) {
                        }

                        // Posts on completion rather than in onNext, flipping the flag: a join
                        // posts join=true and a leave posts join=false.
                        override fun onCompleted() {
                            activeFeedbackJoinStatus.postValue(JoinFeedback(feedbackId, !isAlreadyJoined))
                        }
                    })
        }
        return activeFeedbackJoinStatus
    }

    /**
     * On success the server's ImageIncident is posted with its source set back to the local path;
     * an empty path posts null after one second instead of uploading.
     */
    fun uploadPhoto(filePath: String = ""): LiveData<ImageUploadProcessWrapper> {
        if (!TextUtils.isEmpty(filePath)) {
            val bundle = Bundle()
            bundle.putString("image_feed_incident", filePath)
            repositiryCloud.uploadImage(bundle)
                    .observeOn(DefaultPostExecutionSubscriber().scheduler)
                    .subscribeOn(Schedulers.from(DefaultExecutor()))
                    .subscribe(object : DefaultSubscriber<ImageIncident>() {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            uploadPhotoLiveData.postValue(ImageUploadProcessWrapper(ImageIncident(filePath), RequestStatus.ERROR))
                        }

                        override fun onNext(t: ImageIncident) {
                            t.source = filePath
                            uploadPhotoLiveData.postValue(ImageUploadProcessWrapper(t, RequestStatus.SUCCESS))
                        }
                    })
        } else {
            // The null is posted from a one-second timer, so it arrives after this call has
            // returned rather than during it.
            Observable.interval(1, TimeUnit.SECONDS)
                    .take(1)
                    .subscribe(object : DefaultSubscriber<Long>() {
                        override fun onCompleted() {
                            uploadPhotoLiveData.postValue(null)
                        }
                    })
        }
        return uploadPhotoLiveData
    }

    /**
     * Without an active feedback the bundle has no id; errors are ignored, leaving the previous
     * list or the null set by setActiveFeedback.
     */
    val comments: LiveData<List<Comment>> get() {
        val bundle = Bundle()
        if (activeFeedback.value != null) {
            bundle.putInt(Feedback.FEEDBACK_ID, activeFeedback.value!!.id)
        }

        repositiryCloud.getFeedbackComments(bundle)
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .subscribe(object : DefaultSubscriber<List<Comment>>() {
                    override fun onNext(comments: List<Comment>) {
                        feedbackComments.postValue(comments)
                    }

                    override fun onError(e: Throwable) {

                    }
                })
        return feedbackComments
    }

    fun getActiveFeedback(): LiveData<Feedback> {
        return activeFeedback
    }

    /**
     * Observers see null comments until the next read of comments loads the list for the new item.
     */
    fun setActiveFeedback(feedback: Feedback) {
        activeFeedback.value = feedback
        feedbackComments.value = null
    }


    /**
     * A null comment posts an empty Comment after one second instead of sending anything.
     */
    fun addComment(comment: Comment? = null): LiveData<Comment> {
        if (comment != null) {
            val bundle = Bundle()
            bundle.putParcelable(Comment.COMMENT_TAG, comment)
            repositiryCloud.addFeedbackComment(bundle)
                    .observeOn(DefaultPostExecutionSubscriber().scheduler)
                    .subscribeOn(Schedulers.from(DefaultExecutor()))
                    .subscribe(object : DefaultSubscriber<Comment>() {
                        override fun onError(e: Throwable) {
                            activeFeedbackComment.postValue(null)
                        }

                        override fun onNext(it: Comment) {
                            activeFeedbackComment.postValue(it)
                            // The wrapper is changed in place and posted again, so feed observers
                            // are notified with the same object carrying the updated counts.
                            val value = feedbackCloud.value
                            value?.liveFeed?.content?.apply {
                                for (feedback in this) {
                                    // The feedback open on the details screen counts its new
                                    // comment itself and reports it to the list.
                                    if (feedback.id == it.feedbackId && feedback !== activeFeedback.value) {
                                        feedback.commentsCount++
                                    }
                                }
                                feedbackCloud.postValue(value)
                            }
                        }

                        // The comment is written to the local repository only after the cloud call
                        // completes.
                        override fun onCompleted() {
                            repositiryLocal.addFeedbackComment(bundle)
                        }
                    })
        } else {
            Observable.interval(1, TimeUnit.SECONDS)
                    .take(1)
                    .subscribe(object : DefaultSubscriber<Long>() {
                        override fun onCompleted() {
                            activeFeedbackComment.postValue(Comment())
                        }
                    })
        }
        return activeFeedbackComment
    }

    fun saveTabState(state: Int) {
        tabState.value = state
    }

    /**
     * On success the new item goes through informOfNewFeedback before activeFeedback changes; a
     * failure posts null at once, and null input posts null after one second.
     */
    fun submitFeedback(newFeedback: Feedback? = null): LiveData<Feedback> {
        if (newFeedback != null) {
            val bundle = Bundle()
            bundle.putParcelable(Feedback.FEEDBACK_TAG, newFeedback)
            repositiryCloud.addFeedback(bundle)
                    .observeOn(DefaultPostExecutionSubscriber().scheduler)
                    .subscribeOn(Schedulers.from(DefaultExecutor()))
                    .subscribe(object : DefaultSubscriber<Feedback>() {
                        override fun onError(e: Throwable) {
                            activeFeedback.postValue(null)
                        }

                        override fun onNext(f: Feedback) {
                            informOfNewFeedback(f)
                        }
                    })
        } else {
            Observable.interval(1, TimeUnit.SECONDS)
                    .take(1)
                    .subscribe(object : DefaultSubscriber<Long>() {
                        override fun onCompleted() {
                            activeFeedback.postValue(null)
                        }
                    })
        }
        return activeFeedback
    }

    /**
     * Reads the local feed with the current category filter on the computation scheduler, which is
     * why postValue is used below.
     */
    private fun informOfNewFeedback(newFeedback: Feedback) {
        val bundle = Bundle()
        if (savedCategories.value != null) {
            bundle.putString("pro.theboard.hyvinka_category",
                    FilterCategoryAdapter.getCheckedCategoryIds(savedCategories.value).toString().transformStringForUrl())
        }
        repositiryLocal.getFeed(bundle)
                .doAfterTerminate {
                    // After the local read ends, successfully or not, a one-second timer posts the
                    // new feedback to activeFeedback, so the list updates are posted first.
                    Observable.interval(1, TimeUnit.SECONDS).take(1)
                            .subscribe(object : DefaultSubscriber<Long>() {
                                override fun onNext(t: Long) {
                                    super.onNext(t)
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                }

                                override fun onCompleted() {
                                    activeFeedback.postValue(newFeedback)
                                }
                            })
                }
                .subscribeOn(Schedulers.computation())
                .doOnNext {
                    // The new item, unless the store holds it already, is appended to the cached feed and posted to both
                    // feedbackMap and feedbackLocal with needToClearOldData set, so lists rebuild
                    // from this snapshot. It is then written to the local repository.
                    if (it.content.none { f -> f.id == newFeedback.id }) it.content.add(newFeedback)
                    feedbackMap.postValue(FeedbackWrapper(it, offset = 0, needToClearOldData = true))
                    feedbackLocal.postValue(FeedbackWrapper(it, offset = 0, needToClearOldData = true))
                    val localBundle = Bundle()
                    localBundle.putParcelable(Feedback.FEEDBACK_TAG, newFeedback)
                    repositiryLocal.addFeedback(localBundle)
                }
                .subscribe({ }, { })
    }
}
