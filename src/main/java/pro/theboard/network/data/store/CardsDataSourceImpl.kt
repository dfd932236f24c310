/*
 * Fetches cards, card results, one card and card counters from the board API, and sends answers,
 * card events and image uploads, publishing each outcome as a LiveDataValueWrapper. Every request
 * method passes an API call, a private MutableLiveData and handleResultsCards to
 * handleNetworkRequest from AbstractDataSource. For cards, results, the single card and counters,
 * init connects each raw holder to a MediatorLiveData that reshapes the value before the public
 * property sees it. Poll blocks get poll content types, interactive blocks of plain cards go to
 * the map*Statistic helpers with the card's results, and image and video blocks move out of
 * contentBlocks into their own lists. Answer, event and upload outcomes are exposed as they
 * arrive, with no mapping.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.CardType
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.network.data.models.cards.content.info.video.VideoBlock
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import pro.theboard.network.data.models.cards.mapInputStatistic
import pro.theboard.network.data.models.cards.mapMultiStatistic
import pro.theboard.network.data.models.cards.mapRangeStatistic
import pro.theboard.network.data.models.cards.mapRatingStatistic
import pro.theboard.network.data.models.cards.mapReactionStatistic
import pro.theboard.network.data.models.cards.mapSingleStatistic
import pro.theboard.network.data.models.cards.mapUploadStatistic
import pro.theboard.network.data.models.cards.mapVoteStatistic
import pro.theboard.network.data.models.cards.mapYesNoStatistic
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.cards.responce.EventCardReason
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.storage.Account
import pro.theboard.utils.GalleryMediaRetriever

import retrofit2.HttpException

/**
 * Implements CardsDataSource over a BoardCardsApiService. Each instance owns its own holders, so
 * its observers see only the requests made through that instance.
 */
class CardsDataSourceImpl(private val apiService: BoardCardsApiService) : AbstractDataSource(),
    CardsDataSource {

    /**
     * Raw holders that handleNetworkRequest writes. Only the mediators below read them, and no
     * public property exposes them directly.
     */
    private val singleCardLiveData = MutableLiveData<LiveDataValueWrapper<Card>>()
    private val resultCardsLiveData = MutableLiveData<LiveDataValueWrapper<List<Card>>>()
    private val resultUserCardsLiveData = MutableLiveData<LiveDataValueWrapper<List<Card>>>()
    private val cardsLiveData = MutableLiveData<LiveDataValueWrapper<List<Card>>>()

    /**
     * Each mediator has exactly one source, added in init, and republishes that source's value
     * after mapping it.
     */
    private val singleCardMediatorLiveData = MediatorLiveData<LiveDataValueWrapper<Card>>()
    private val cardsMediatorLiveData = MediatorLiveData<LiveDataValueWrapper<List<Card>>>()
    private val resultCardsMediatorLiveData = MediatorLiveData<LiveDataValueWrapper<List<Card>>>()
    private val resultUserCardsMediatorLiveData =
        MediatorLiveData<LiveDataValueWrapper<List<Card>>>()

    /**
     * statistic re-emits cardsStatisticLiveData after copying the counters into the account
     * profile, and cardsStatistic exposes it.
     */
    private val statistic = MediatorLiveData<LiveDataValueWrapper<List<StatisticData>>>()
    private val cardsStatisticLiveData =
        MutableLiveData<LiveDataValueWrapper<List<StatisticData>>>()

    /**
     * These three have no mediator: the public properties below expose them exactly as
     * handleNetworkRequest sets them.
     */
    private val sendCardEventLiveData = MutableLiveData<LiveDataValueWrapper<Any>>()
    private val uploadImageLiveData = MutableLiveData<LiveDataValueWrapper<ImageIncident>>()
    private val answerLiveData = MutableLiveData<LiveDataValueWrapper<CardResponse>>()

    /**
     * Read-only views, so callers can observe but never set a value; writes go only through the
     * private holders.
     */
    override val cardsStatistic: LiveData<LiveDataValueWrapper<List<StatisticData>>> = statistic
    override val sendCardEvent: LiveData<LiveDataValueWrapper<Any>> = sendCardEventLiveData
    override val answer: LiveData<LiveDataValueWrapper<CardResponse>> = answerLiveData
    override val resultCommunityCards: LiveData<LiveDataValueWrapper<List<Card>>> =
        resultCardsMediatorLiveData
    override val resultUserCards: LiveData<LiveDataValueWrapper<List<Card>>> =
        resultUserCardsMediatorLiveData
    override val cards: LiveData<LiveDataValueWrapper<List<Card>>> = cardsMediatorLiveData
    override val uploadImage: LiveData<LiveDataValueWrapper<ImageIncident>> = uploadImageLiveData
    override val singleCard: LiveData<LiveDataValueWrapper<Card>> = singleCardMediatorLiveData

    /**
     * MediatorLiveData calls a source observer only while the mediator itself has an active
     * observer, so no mapping or profile update happens for a stream that nobody observes; the
     * latest pending value is mapped once one attaches.
     */
    init {
        // Copies the received counters into the user profile before publishing them
        statistic.addSource(cardsStatisticLiveData) {
            // A null wrapper or a null list skips the copy. Entries with a null stat_name or any
            // other name are ignored, and when a name repeats, the last entry's value is the one
            // left in the profile.
            it?.value?.let { statsList ->
                for (stats in statsList) {
                    stats.stat_name?.let { statsName ->
                        when (statsName) {
                            "new" -> {
                                // Example: entries new=3 and seen=10 set newCards to 3 and
                                // cardsViewed to 10, and leave cardsAnswered as it was.
                                Account.getUserProfile().newCards = stats.value
                            }
                            "seen" -> {
                                Account.getUserProfile().cardsViewed = stats.value
                            }
                            "answered" -> {
                                Account.getUserProfile().cardsAnswered = stats.value
                            }
                        }
                    }
                }
            }
            // A wrapper whose value is null is re-emitted as null, so its message, code and
            // success flag do not reach cardsStatistic observers; only wrappers that carry a list
            // pass through.
            if (it?.value != null) {
                statistic.value = it
            } else {
                statistic.value = null
            }
        }

        // Both result streams share mapResultCardsCollection, which keeps cards of CARD type only.
        resultUserCardsMediatorLiveData.addSource(resultUserCardsLiveData) {
            val cardsList = mapResultCardsCollection(it)
            resultUserCardsMediatorLiveData.value = cardsList
        }

        resultCardsMediatorLiveData.addSource(resultCardsLiveData) {
            val cardsList = mapResultCardsCollection(it)
            resultCardsMediatorLiveData.value = cardsList
        }

        // The main feed uses mapCardsCollection, which keeps both CARD and POLL cards.
        cardsMediatorLiveData.addSource(cardsLiveData) {
            val cardsList = mapCardsCollection(it)
            cardsMediatorLiveData.value = cardsList
        }

        // The single card is changed in place and the same wrapper is emitted again, so a null
        // wrapper comes out as null.
        singleCardMediatorLiveData.addSource(singleCardLiveData) {
            val card = mapSingleCard(it)
            singleCardMediatorLiveData.value = card
        }
    }

    /**
     * Changes the Card inside liveContent in place and returns that same wrapper. A null wrapper
     * or null card is returned unchanged, and a card whose type is neither POLL nor CARD is not
     * touched.
     */
    private fun mapSingleCard(liveContent: LiveDataValueWrapper<Card>?): LiveDataValueWrapper<Card>? {
        val card = liveContent?.value
        // A poll's blocks take their poll types and its media are kept apart, as in the card list.
        if (card != null && card.type == CardType.POLL.typeString) mapCardsCollection(LiveDataValueWrapper(listOf(card)))
        // Other cards pass through unchanged, with no statistics mapping and no media split.
        if (card != null && card.type == CardType.CARD.typeString) {
            // Media blocks are collected during the loop and removed afterwards, because removing
            // from contentBlocks while forEach is still walking it would disturb the iteration.
            val imageContent = ArrayList<ContentBlock>()
            val videoContent = ArrayList<ContentBlock>()
            card.contentBlocks?.forEach {

                // Each interactive block is cast to the class its type names. A block whose type
                // does not match its class throws ClassCastException and stops the mapping of the
                // whole card.
                when (it.type) {
                    ContentType.VOTE -> {
                        mapVoteStatistic(it as VoteBlock, card.results)
                    }
                    ContentType.YESNO -> {
                        mapYesNoStatistic(it as YesNoBlock, card.results)
                    }
                    ContentType.RATING -> {
                        mapRatingStatistic(it as RatingBlock, card.results)
                    }
                    ContentType.REACTION -> {
                        mapReactionStatistic(it as ReactionBlock, card.results)
                    }
                    ContentType.MULTI -> {
                        mapMultiStatistic(it as MultiBlock, card.results)
                    }
                    ContentType.SINGLE -> {
                        mapSingleStatistic(it as SingleBlock, card.results)
                    }
                    ContentType.RANGE -> {
                        mapRangeStatistic(it as RangeBlock, card.results)
                    }
                    ContentType.UPLOAD -> {
                        mapUploadStatistic(it as UploadBlock, card.results)
                    }
                    ContentType.INPUT -> {
                        mapInputStatistic(it as InputBlock, card.results)
                    }
                    ContentType.IMAGE -> {
                        imageContent.add(it)
                    }
                    ContentType.VIDEO -> {
                        videoContent.add(it)
                    }
                    else -> {}
                }
            }
            // Media blocks are kept apart from the regular content blocks
            for (content in imageContent) {
                // remove takes out the first element equal to the block, so this relies on the
                // same block instances that the loop collected.
                card.contentBlocks?.remove(content)
            }
            for (content in videoContent) {
                card.contentBlocks?.remove(content)
            }
            // These casts are unchecked because of type erasure and do not inspect the elements.
            // An empty list still replaces whatever the card held before.
            card.imageContent = imageContent as ArrayList<ImageBlock>
            card.videoContent = videoContent as ArrayList<VideoBlock>
        }
        return liveContent
    }

    /**
     * Builds a new list that holds only CARD cards, each changed in place the same way
     * mapSingleCard changes a CARD. For example, a value of [CARD a, POLL b, CARD c] is published
     * as [a, c], with a and c in their input order.
     */
    private fun mapResultCardsCollection(liveContent: LiveDataValueWrapper<List<Card>>?): LiveDataValueWrapper<List<Card>> {
        val resultCards = ArrayList<Card>()
        liveContent?.value?.map {
            val card = if (it.type == CardType.CARD.typeString) it else null
            if (card != null) {

                val imageContent = ArrayList<ContentBlock>()
                val videoContent = ArrayList<ContentBlock>()

                // Inside this forEach, it names the block and not the card; card still refers to
                // the outer element.
                card.contentBlocks?.forEach {
                    when (it.type) {
                        ContentType.VOTE -> {
                            mapVoteStatistic(it as VoteBlock, card.results)
                        }
                        ContentType.YESNO -> {
                            mapYesNoStatistic(it as YesNoBlock, card.results)
                        }
                        ContentType.RATING -> {
                            mapRatingStatistic(it as RatingBlock, card.results)
                        }
                        ContentType.REACTION -> {
                            mapReactionStatistic(it as ReactionBlock, card.results)
                        }
                        ContentType.MULTI -> {
                            mapMultiStatistic(it as MultiBlock, card.results)
                        }
                        ContentType.SINGLE -> {
                            mapSingleStatistic(it as SingleBlock, card.results)
                        }
                        ContentType.RANGE -> {
                            mapRangeStatistic(it as RangeBlock, card.results)
                        }
                        ContentType.UPLOAD -> {
                            mapUploadStatistic(it as UploadBlock, card.results)
                        }
                        ContentType.INPUT -> {
                            mapInputStatistic(it as InputBlock, card.results)
                        }
                        ContentType.IMAGE -> {
                            imageContent.add(it)
                        }
                        ContentType.VIDEO -> {
                            videoContent.add(it)
                        }
                        else -> {}
                    }
                }

                // Removal waits until the loop is done, for the same reason as in mapSingleCard.
                for (content in imageContent) {
                    card.contentBlocks?.remove(content)
                }

                for (content in videoContent) {
                    card.contentBlocks?.remove(content)
                }

                card.imageContent = imageContent as ArrayList<ImageBlock>
                card.videoContent = videoContent as ArrayList<VideoBlock>

                // Only cards that passed the CARD check are added here. The input list is never
                // changed, only the cards it holds.
                resultCards.add(card)
            }
        }
        // liveContent is dereferenced with !! here, so a null wrapper reaching this mapper throws instead
        // of producing an empty list; an empty or null value list still yields an empty list with
        // the source message, code and success flag.
        return LiveDataValueWrapper(
            resultCards,
            liveContent!!.localizrMessage,
            liveContent.code,
            liveContent.isSuccessful)
    }

    /**
     * Keeps CARD and POLL cards, moves their image and video blocks out, and gives the interactive
     * blocks of POLL cards the *_POLL content types. Unlike the results mapper, it calls no
     * statistics helper. Because the new type is set in place, a block already set to RANGE_POLL
     * no longer matches RANGE on a later pass and keeps that type.
     */
    private fun mapCardsCollection(liveContent: LiveDataValueWrapper<List<Card>>?): LiveDataValueWrapper<List<Card>> {
        val resultCards = ArrayList<Card>()
        liveContent?.value?.map {
            val card =
                if (it.type == CardType.CARD.typeString || it.type == CardType.POLL.typeString) it else null
            if (card != null) {

                val imageContent = ArrayList<ContentBlock>()
                val videoContent = ArrayList<ContentBlock>()

                // Blocks of poll cards are switched to their poll content types
                card.contentBlocks?.forEach {
                    // On a CARD card, every block except images and videos goes through its branch
                    // unchanged.
                    when (it.type) {
                        ContentType.IMAGE -> {
                            imageContent.add(it)
                        }
                        ContentType.VIDEO -> {
                            videoContent.add(it)
                        }
                        ContentType.RANGE -> {
                            // Example: a RANGE block on a POLL card becomes RANGE_POLL, while the
                            // same block on a CARD card stays RANGE.
                            if (card.type == CardType.POLL.typeString) {
                                (it as RangeBlock).type = ContentType.RANGE_POLL
                            }
                        }
                        ContentType.MULTI -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as MultiBlock).type = ContentType.MULTI_POLL
                            }
                        }
                        ContentType.SINGLE -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as SingleBlock).type = ContentType.SINGLE_POLL
                            }
                        }
                        ContentType.INPUT -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as InputBlock).type = ContentType.INPUT_POLL
                            }
                        }
                        ContentType.REACTION -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as ReactionBlock).type = ContentType.REACTION_POLL
                            }
                        }
                        ContentType.UPLOAD -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as UploadBlock).type = ContentType.UPLOAD_POLL
                            }
                        }
                        ContentType.RATING -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as RatingBlock).type = ContentType.RATING_POLL
                            }
                        }
                        ContentType.YESNO -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as YesNoBlock).type = ContentType.YESNO_POLL
                            }
                        }
                        ContentType.VOTE -> {
                            if (card.type == CardType.POLL.typeString) {
                                (it as VoteBlock).type = ContentType.VOTE_POLL
                            }
                        }
                        else -> {}
                    }
                }

                for (content in imageContent) {
                    card.contentBlocks?.remove(content)
                }

                for (content in videoContent) {
                    card.contentBlocks?.remove(content)
                }

                // The lists are created fresh on each call. A second run over the same Card
                // therefore sets both lists to empty, because the first run already took those
                // blocks out of contentBlocks.
                card.imageContent = imageContent as ArrayList<ImageBlock>
                card.videoContent = videoContent as ArrayList<VideoBlock>

                resultCards.add(card)
            }
        }
        // liveContent is dereferenced with !! here, so a null wrapper throws; only CARD and POLL cards
        // survive the filter, all other types are dropped from the published list.
        return LiveDataValueWrapper(
            resultCards,
            liveContent!!.localizrMessage,
            liveContent.code,
            liveContent.isSuccessful)
    }

    /**
     * The path stored under image_feed_incident goes to GalleryMediaRetriever along with the
     * string image. The result or error lands in uploadImageLiveData, which uploadImage exposes
     * without mapping.
     */
    override suspend fun uploadImage(bndl: Bundle) {
        val multipartBody = GalleryMediaRetriever.retrieveFileOnUrl(
            "image",
            bndl.getString("image_feed_incident"))
        handleNetworkRequest(
            uploadImageLiveData,
            apiService.uploadImage(attachment = multipartBody),
            ::handleResultsCards)
    }

    /**
     * Answers are the parcelable list stored under fd_card. A missing key sends an empty list
     * rather than skipping the request.
     */
    override suspend fun submitAnswers(bndl: Bundle) {
        handleNetworkRequest(
            answerLiveData,
            apiService.submitAnswers(
                answers = bndl.getParcelableArrayList("fd_card")
                    ?: ArrayList()),
            ::handleResultsCards)
    }

    /**
     * Here the same fd_card key holds an Int, not a list. A missing id becomes -1 and is sent as
     * the text -1. The event name and skip reason are null when absent and go into SeenModel
     * unchanged.
     */
    override suspend fun sendCardEvent(bndl: Bundle) {
        val cardId = bndl.getInt("fd_card", -1)
        val analyticEvent = bndl.getString("card_analytic_event", null)
        val reason = bndl.getParcelable<EventCardReason?>("skip_reason")
        handleNetworkRequest(
            sendCardEventLiveData,
            apiService.sendCardEvent(
                model = BoardCardsApiService.SeenModel(cardId.toString(), analyticEvent, reason)),
            ::handleResultsCards)
    }

    /**
     * The outcome goes through the statistic mediator, so the profile counters are updated only
     * while cardsStatistic has an active observer.
     */
    override suspend fun fetchCardsStatistic() {
        handleNetworkRequest(
            cardsStatisticLiveData,
            apiService.getStatistic(),
            ::handleResultsCards)
    }

    /**
     * getInt returns 0 for a missing key, so a missing limit or offset is sent as 0, and a missing
     * category falls through to the call without a category.
     */
    override suspend fun fetchUserResults(bndl: Bundle) {
        val limit = bndl.getInt("limit")
        val offset = bndl.getInt("offset")
        val category = bndl.getInt("cards_category")
        // category is a non-null Int, so this let block always runs. The category > 0 test alone
        // picks the API overload, and return stops the second request from being sent as well.
        category?.let {
            if (category > 0) {
                handleNetworkRequest(
                    resultUserCardsLiveData,
                    apiService.getUserResults(limit, offset, it),
                    ::handleResultsCards)
                return
            }
        }
        handleNetworkRequest(
            resultUserCardsLiveData,
            apiService.getUserResults(limit, offset),
            ::handleResultsCards)
    }

    /**
     * Follows the same argument rules as fetchUserResults. Example: category 5 calls
     * getCards(limit, offset, 5), while 0 or -2 calls getCards(limit, offset). The result reaches
     * cards through mapCardsCollection.
     */
    override suspend fun fetchCards(bndl: Bundle) {
        val limit = bndl.getInt("limit")
        val offset = bndl.getInt("offset")
        val category = bndl.getInt("cards_category")
        category?.let {
            if (category > 0) {
                handleNetworkRequest(
                    cardsLiveData,
                    apiService.getCards(limit, offset, it),
                    ::handleResultsCards)
                return
            }
        }
        handleNetworkRequest(
            cardsLiveData,
            apiService.getCards(limit, offset),
            ::handleResultsCards)
    }

    /**
     * Same category selection again. The result feeds resultCardsLiveData and then the CARD-only
     * results mapper.
     */
    override suspend fun fetchCommunityResults(bndl: Bundle) {
        val limit = bndl.getInt("limit")
        val offset = bndl.getInt("offset")
        val category = bndl.getInt("cards_category")
        category?.let {
            if (category > 0) {
                handleNetworkRequest(
                    resultCardsLiveData,
                    apiService.getCommunityResults(limit, offset, it),
                    ::handleResultsCards)
                return
            }
        }
        handleNetworkRequest(
            resultCardsLiveData,
            apiService.getCommunityResults(limit, offset),
            ::handleResultsCards)
    }

    override suspend fun fetchCard(bndl: Bundle) {
        // The id of a shared or pushed card comes as the text of its link or message; a missing
        // or non-numeric one sends -1.
        val valueId = bndl.getString("card_value_id")?.toIntOrNull() ?: -1
        // The card goes through singleCardLiveData and mapSingleCard before singleCard emits it. A
        // POLL card gets poll block types, and a CARD card gets the statistics mapping and the
        // media split.
        handleNetworkRequest(
            singleCardLiveData,
            apiService.getCard(cardValueId = valueId),
            ::handleResultsCards)
    }

    /**
     * Turns an HttpException into the text that handleNetworkRequest reports, and every request in
     * this class uses it. A 200 status in the exception gives the dialog_network_troubles string
     * resource. Any other code, such as 404 or 500, gives the exception's own localizedMessage.
     */
    private fun handleResultsCards(e: HttpException): String {
        return when (e.code()) {
            200 -> {
                Sydalio.getString(R.string.dialog_network_troubles, "")
            }
            else -> {
                e.localizedMessage
            }
        }
    }
}
