package pro.theboard.common.events.list

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import pro.theboard.network.data.repositories.EventRepository

/**
 * Lets EventListViewModel take the repository, which a no-argument construction could not supply.
 */
class EventListViewModelFabric(private val repository: EventRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every requested class gets an EventListViewModel, so the unchecked cast only holds when
        // this factory is asked for EventListViewModel.
        return EventListViewModel(this.repository) as T
    }
}
