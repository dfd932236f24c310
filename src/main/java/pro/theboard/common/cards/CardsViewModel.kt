/*
 * Exposes each card operation of a CardsRepository as a lazily started Deferred that resolves to
 * the LiveData the repository returns. Every method takes a Bundle of arguments, defaulting to
 * Bundle.EMPTY, and passes it through unchanged, and the view model keeps no state beyond the
 * repository. Callers must call await() or start() on the returned Deferred before any repository
 * call happens.
 */
package pro.theboard.common.cards

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.repositories.CardsRepository

class CardsViewModel(private val repository: CardsRepository) : ViewModel() {

    fun fetchSingleCard(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Card>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.fetchCard(bndl)
            }

    fun fetchCommunityResults(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<Card>>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.fetchCommunityResults(bndl)
            }

    fun fetchUserResults(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<Card>>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.fetchUserResults(bndl)
            }

    fun fetchCards(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<Card>>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.fetchCards(bndl)
            }

    /**
     * This follows the same lazy pattern as the fetches, but the wrapped value is typed Any, so
     * callers get no typed payload back.
     */
    fun sendCardEvent(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Any>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.sendCardEvent(bndl)
            }

    fun uploadImage(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<ImageIncident>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.uploadImage(bndl)
            }

    fun submitAnswers(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<CardResponse>>> =
            GlobalScope.async(start = CoroutineStart.LAZY) {
                repository.submitAnswers(bndl)
            }
}
