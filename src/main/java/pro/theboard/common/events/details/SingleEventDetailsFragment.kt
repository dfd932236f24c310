/*
 * Reuses EventDetailsFragment for one event: the paged list fetch is replaced by a single
 * description fetch, and the given Bundle becomes the fragment's arguments.
 */
package pro.theboard.common.events.details

import android.os.Bundle

class SingleEventDetailsFragment : EventDetailsFragment() {

    override fun fetchEvents(offset: Int, limit: Int) {
        fetchEventDescription()
    }

    companion object {
        fun newInstance(bndl: Bundle = Bundle.EMPTY): SingleEventDetailsFragment {
            return SingleEventDetailsFragment().apply {
                arguments = bndl
            }
        }
    }
}
