package pro.theboard.network

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.models.cards.content.ContentType.INFO
import pro.theboard.network.data.models.cards.content.ContentType.INPUT
import pro.theboard.network.data.models.cards.content.ContentType.INPUT_POLL
import pro.theboard.network.data.models.cards.content.ContentType.MULTI
import pro.theboard.network.data.models.cards.content.ContentType.RANGE
import pro.theboard.network.data.models.cards.content.ContentType.RATING
import pro.theboard.network.data.models.cards.content.ContentType.REACTION
import pro.theboard.network.data.models.cards.content.ContentType.SINGLE
import pro.theboard.network.data.models.cards.content.ContentType.SINGLE_POLL
import pro.theboard.network.data.models.cards.content.ContentType.UPLOAD
import pro.theboard.network.data.models.cards.content.ContentType.VOTE
import pro.theboard.network.data.models.cards.content.ContentType.YESNO
import pro.theboard.network.data.repositories.CardsRepositoryImpl
import pro.theboard.network.data.store.CardsDataSourceImpl

@RunWith(RobolectricTestRunner::class)
class CardsServerTest {

    @get:Rule
    val server = StandInServer()

    private fun cards() = CardsRepositoryImpl(CardsDataSourceImpl(BoardCardsApiService(connectivity())))

    @Test
    fun cardListGivesEachBlockItsTypeWithMediaApart() {
        signUp("reader@example.fi")
        val list = awaitCall { cards().fetchCards(Bundle().apply { putInt("limit", 20); putInt("offset", 0) }) }
                .settled()!!.value!!.associateBy { it.id }

        assertEquals(listOf(INFO, SINGLE, RANGE), list.getValue(101).contentBlocks!!.map { it.type })
        assertEquals(listOf(server.server.url + "images/cards/sveitsi-park.png"),
                list.getValue(101).imageContent!!.map { it.data!!.url })
        assertEquals(listOf(VOTE, YESNO, MULTI, RATING), list.getValue(102).contentBlocks!!.map { it.type })
        assertEquals(listOf(REACTION, INPUT, UPLOAD), list.getValue(103).contentBlocks!!.map { it.type })
        assertEquals(listOf("https://www.youtube.com/watch?v=aqz-KE-bpKQ"),
                list.getValue(103).videoContent!!.map { it.data!!.url })
        // a poll's blocks take their poll types
        assertEquals(listOf(SINGLE_POLL, INPUT_POLL), list.getValue(104).contentBlocks!!.map { it.type })
    }
}
