package pro.theboard.common.fragments.feedback.incidents.details

import android.os.Bundle

import com.sydalio.android.Sydalio

import java.util.LinkedList

import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.base.map.SinglePinMapFragment
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.utils.extensions.deliverResult

/**
 * A simple [Fragment] subclass.
 * Use the [LocationFeedbackMapFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class LocationFeedbackMapFragment : SinglePinMapFragment<Feedback>() {

    /**
     * Tag of the fragment that receives the chosen location; filled in onCreate before any submit
     * can happen.
     */
    private var parentFragment: String = ""

    /**
     * This screen shows only the single pin, so no extra markers are generated from the feedback
     * list.
     */
    override fun generateBoardMarkers(feedbacks: List<Feedback>): List<BoardMarker> {
        return LinkedList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(Sydalio.getString(com.lapioworks.cards.R.string.feed_location_hint, ""))
        // Without a "feedback_submit_tag" argument the result goes to the fragment tagged with the
        // FeedbackCreationFragment class name.
        parentFragment = arguments?.getString("feedback_submit_tag") ?: FeedbackCreationFragment::class.java.canonicalName
    }

    override fun onDestroyView() {
        // The title was replaced in onCreate, so it is restored before the view goes away.
        restorePreviousTitle()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The action bar only reappears when there is something to submit: a chosen location or at
        // least one marker.
        if (location != null || markerCount > 0) {
            showActionModeBar()
        }
    }

    /**
     * Nothing is delivered and the screen stays open when no location is chosen.
     */
    override fun onSubmitLocation() {
        if (location == null) {
            showLocationError()
            return
        }

        val bundle = Bundle()
        bundle.putParcelable("feed_incident_location_tag", location)
        // The result must be delivered before going back, while the activity and target fragment
        // are still reachable.
        activity?.let { activity -> activity.deliverResult(parentFragment, bundle) }
        activity?.onBackPressed()
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param bndl Fragment arguments bundle.
         * @return A new instance of fragment LocationFeedbackMapFragment.
         */
        fun newInstance(bndl: Bundle): LocationFeedbackMapFragment {
            val fragment = LocationFeedbackMapFragment()
            fragment.arguments = bndl
            return fragment
        }

    }
}
