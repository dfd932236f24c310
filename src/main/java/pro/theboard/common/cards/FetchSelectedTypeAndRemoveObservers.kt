/*
 * Suspending fragment extension that refetches data for the current content type, awaits the
 * LiveData, and detaches every observer this fragment registered on it.
 */
package pro.theboard.common.cards

import pro.theboard.common.cards.list.CardsContentType

internal suspend fun CardsPollsFragment.fetchSelectedTypeAndRemoveObservers() {
    // Returns without fetching when no content type is set.
    when (cardsContentType ?: return) {
        CardsContentType.CARDS -> {
            viewModel.fetchCards().await().removeObservers(this)
        }

        CardsContentType.USER_ANSWERS -> {
            viewModel.fetchUserResults().await().removeObservers(this)
        }

        CardsContentType.RESULT -> {
            viewModel.fetchCommunityResults().await().removeObservers(this)
        }
    }
}
