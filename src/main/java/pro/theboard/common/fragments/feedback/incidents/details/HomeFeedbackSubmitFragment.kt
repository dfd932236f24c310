package pro.theboard.common.fragments.feedback.incidents.details

import android.os.Bundle

import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment
import pro.theboard.common.fragments.navigation.BottomNavigationBarListener

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFeedbackSubmitFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class HomeFeedbackSubmitFragment : FeedbackCreationFragment() {

    /**
     * When hosted by an activity with a bottom navigation bar, leaving this screen switches the
     * selected tab to the main feed instead of running the parent's exit; any other host falls
     * back to the parent behaviour.
     */
    override fun exitFromFragment() {
        if (activity is BottomNavigationBarListener) {
            (activity as BottomNavigationBarListener).setSelectionOnByTag(MainPageFeedFragment::class.java.canonicalName)
        } else {
            super.exitFromFragment()
        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param bndl Fragment arguments bundle.
         * @return A new instance of fragment HomeFeedbackSubmitFragment.
         */
        fun newInstance(bndl: Bundle): HomeFeedbackSubmitFragment {
            // Arguments are attached before the fragment is returned so they are restored by the
            // framework after recreation.
            val fragment = HomeFeedbackSubmitFragment()
            fragment.arguments = bndl
            return fragment
        }

    }
}
