package pro.theboard.network

import android.os.Bundle
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.content.ContentType.INFO
import pro.theboard.network.data.models.cards.content.ContentType.INPUT
import pro.theboard.network.data.models.cards.content.ContentType.MULTI
import pro.theboard.network.data.models.cards.content.ContentType.MULTI_RESULT
import pro.theboard.network.data.models.cards.content.ContentType.RANGE
import pro.theboard.network.data.models.cards.content.ContentType.RATING
import pro.theboard.network.data.models.cards.content.ContentType.RATING_RESULT
import pro.theboard.network.data.models.cards.content.ContentType.REACTION
import pro.theboard.network.data.models.cards.content.ContentType.SINGLE
import pro.theboard.network.data.models.cards.content.ContentType.SINGLE_POLL
import pro.theboard.network.data.models.cards.content.ContentType.UPLOAD
import pro.theboard.network.data.models.cards.content.ContentType.VOTE
import pro.theboard.network.data.models.cards.content.ContentType.VOTE_RESULT
import pro.theboard.network.data.models.cards.content.ContentType.YESNO
import pro.theboard.network.data.models.cards.content.ContentType.YESNO_RESULT
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.repositories.BoardProfileRepositoryImpl
import pro.theboard.network.data.repositories.CardsRepositoryImpl
import pro.theboard.network.data.store.BoardProfileDataSourceImpl
import pro.theboard.network.data.store.CardsDataSourceImpl

@RunWith(RobolectricTestRunner::class)
class CardsServerTest {

    @get:Rule
    val server = StandInServer()

    private fun cards() = CardsRepositoryImpl(CardsDataSourceImpl(BoardCardsApiService(connectivity())))

    private fun fetchCard(id: Int): Card =
            awaitCall { cards().fetchCard(Bundle().apply { putString(Card.ID, id.toString()) }) }.settled()!!.value!!

    /** Per block of a card: its uuid → (item uuid → count, sort order, whether it is the user's answer). */
    private fun itemsOf(card: Card) = card.contentBlocks!!.associate { block ->
        block.uuid to block.items!!.map { it as ItemStatistic }
                .associate { it.uuid to Triple(it.count, it.sortOrder, it.answerUser != null) }
    }

    @Test
    fun cardListGivesEachBlockItsTypeWithMediaApart() {
        signUp("reader@example.fi")
        val list = awaitCall { cards().fetchCards(Bundle().apply { putInt("limit", 20); putInt("offset", 0) }) }
                .settled()!!.value!!.associateBy { it.id }

        assertEquals(listOf(INFO, SINGLE, RANGE), list.getValue(101).contentBlocks!!.map { it.type })
        assertEquals(listOf("https://images.example/cards/sveitsi-park.jpg"),
                list.getValue(101).imageContent!!.map { it.data!!.url })
        assertEquals(listOf(VOTE, YESNO, MULTI, RATING), list.getValue(102).contentBlocks!!.map { it.type })
        assertEquals(listOf(REACTION, INPUT, UPLOAD), list.getValue(103).contentBlocks!!.map { it.type })
        assertEquals(listOf("https://www.youtube.com/watch?v=aqz-KE-bpKQ"),
                list.getValue(103).videoContent!!.map { it.data!!.url })
        // a poll's blocks take their poll types
        assertEquals(listOf(SINGLE_POLL), list.getValue(104).contentBlocks!!.map { it.type })
    }

    @Test
    fun answersComeBackAsStatisticsOrAsTheUsersOwnAnswer() {
        signUp("voter@example.fi")
        val submitted = awaitCall {
            cards().submitAnswers(Bundle().apply {
                putParcelableArrayList(Card.TAG, arrayListOf<Parcelable>(
                        ContentBlockAnswer(1005, "b-1005", "i-10051"),
                        ContentBlockAnswer(1006, "b-1006", "i-10062"),
                        ContentBlockAnswer(1007, "b-1007", "i-10071"),
                        ContentBlockAnswer(1007, "b-1007", "i-10073"),
                        ContentBlockAnswer(1008, "b-1008", "i-10084", "4")))
            })
        }.settled()!!
        assertTrue(submitted.isSuccessful)

        // Card 102 shows its results at once: each item counts its answers, whatever its sort order.
        val card = fetchCard(102)
        assertEquals(listOf(VOTE_RESULT, YESNO_RESULT, MULTI_RESULT, RATING_RESULT), card.contentBlocks!!.map { it.type })
        val items = itemsOf(card)
        assertEquals(mapOf("i-10051" to Triple(1, 0, true), "i-10052" to Triple(0, 1, false)), items["b-1005"])
        assertEquals(mapOf("i-10061" to Triple(0, 0, false), "i-10062" to Triple(1, 1, true)), items["b-1006"])
        assertEquals(listOf(1, 0, 1, 0, 0), items.getValue("b-1007").values.map { it.first })
        assertEquals(listOf(0, 0, 0, 1, 0), items.getValue("b-1008").values.map { it.first })
        assertEquals(listOf(0, 1, 2, 3, 4), items.getValue("b-1008").values.map { it.second })

        // Card 105 (the council's) never shows statistics: its block holds the user's own answer, no count.
        awaitCall {
            BoardProfileRepositoryImpl(BoardProfileDataSourceImpl(ProfileApiService(connectivity())))
                    .joinAccessGroup(Bundle().apply { putString("access_group", "4321") })
        }.settled()
        awaitCall {
            cards().submitAnswers(Bundle().apply {
                putParcelableArrayList(Card.TAG, arrayListOf<Parcelable>(ContentBlockAnswer(1014, "b-1014", "i-10142")))
            })
        }.settled()
        val council = fetchCard(105)
        assertEquals(listOf(YESNO_RESULT), council.contentBlocks!!.map { it.type })
        assertEquals(mapOf("b-1014" to mapOf("i-10142" to Triple(-1, 1, true))), itemsOf(council))
    }
}
