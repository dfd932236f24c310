package pro.theboard.common.events.details

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import pro.theboard.network.data.repositories.EventRepository

/**
 * Lets EventDetailsViewModel take the repository, which a no-argument construction could not
 * supply.
 */
class EventViewModelFactory(private val repository: EventRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every requested class gets an EventDetailsViewModel, so the unchecked cast only holds
        // when this factory is asked for EventDetailsViewModel.
        return EventDetailsViewModel(this.repository) as T
    }
}
