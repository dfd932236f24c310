package pro.theboard.common.events.list

import android.arch.lifecycle.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pro.theboard.common.fragments.adapter.filter.FilterCategory

/**
 * The work run by EventListFragment.loadCategories: fetches the event categories, keeps them as
 * filter entries (all selected) and then loads the events, whether or not the categories arrived;
 * a failed event load reports the error.
 */
fun loadCategories(fragment: EventListFragment): suspend CoroutineScope.() -> Unit = {
    val data = fragment.viewModel.fetchCategories().await()
    // The view model hands back the same LiveData on a later call; one observer is enough, a
    // second one would load the events twice for each result.
    if (!data.hasActiveObservers()) {
        data.observe(fragment, Observer { result ->
            if (result?.isSuccessful == true && result.value != null) {
                // Cleared first, so a repeated result replaces the list instead of adding to it.
                fragment.categories.clear()
                result.value!!.forEach {
                    fragment.categories.add(FilterCategory(it.id, it.name ?: ""))
                }
            }
            // Runs on failure too; the events are then loaded with whatever categories the list
            // already held.
            fragment.launch(block = loadEventsCoroutine(fragment))
        })
    }
}
