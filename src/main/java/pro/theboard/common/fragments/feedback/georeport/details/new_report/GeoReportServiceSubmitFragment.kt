/*
 * Shows the Open311 services from the account settings as a list, and opens the report submission
 * screen for the service the user taps. The service and a title travel to that screen as fragment
 * arguments. When the submission screen sends back a result with SKIP_SCREEN set, this screen pops
 * itself as well. While it is visible it hides the menu items other than saved and favourite, and
 * it turns on the up arrow. When its view is destroyed, it restores the title, clears the up arrow
 * and rebuilds the menu.
 */
package pro.theboard.common.fragments.feedback.georeport.details.new_report

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Menu
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.fragments.adapter.GeoServicesAdapter
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.network.data.models.settings.Open311ServiceSetting
import pro.theboard.storage.Account
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class GeoReportServiceSubmitFragment : BaseFragment(), IFragmentDeliver, GeoServicesAdapter.OnItemClickListener {
    /**
     * Created in initializeRecycleView. It stays null until initializeViews has run.
     */
    private var serviceAdapter: GeoServicesAdapter? = null
    private var previousBarTitle: String? = null

    override fun getLayoutId(): Int = R.layout.fragment_geo_new_report

    /**
     * The cast throws if the host is not an AppCompatActivity. The up arrow is only set, and the
     * bar only shown, when a support action bar exists.
     */
    override fun initializeViews() {
        if ((activity as AppCompatActivity).supportActionBar != null) {
            activity?.let {
                it.setDisplayHomeAsUp(true)
            }
            (activity as AppCompatActivity).supportActionBar!!.show()

        }
        initializeRecycleView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        setTitle(Sydalio.getString(R.string.geo_report_new_report_title, ""))
    }

    /**
     * Items are hidden while the fragment is visible and shown when it is not.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        setMenuVisibility(!isVisible, menu)
    }

    override fun onItemClick(service: Open311ServiceSetting) {
        openSubmitScreen(service)
    }


    /**
     * Handles results sent back to this fragment. A null bundle, a missing flag or a false flag
     * leaves this screen in place.
     */
    override fun receiveResult(bndl: Bundle?) {
        if (bndl?.getBoolean(GeoReportSubmitFragment.SKIP_SCREEN) == true) {
            activity?.onBackPressed()
        }
    }


    /**
     * Needs both the view and the activity to be non-null, since `!!` throws otherwise. The same
     * RecyclerView is looked up three times to set its layout manager, divider and adapter.
     */
    private fun initializeRecycleView() {
        serviceAdapter = GeoServicesAdapter(activity!!)
        serviceAdapter?.let { adapter ->
            adapter.setOnItemClickListener(this)
            adapter.setCollection(Account.getAccountSettings().getOpen311ReportSettings().services)
        }

        view!!.findViewById<RecyclerView>(R.id.serviceList).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.serviceList)
            .addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
        view!!.findViewById<RecyclerView>(R.id.serviceList).adapter = serviceAdapter
    }

    /**
     * The title and up arrow are reset before super runs. invalidateOptionsMenu comes last so that
     * onPrepareOptionsMenu runs again, and it throws if the fragment is already detached.
     */
    override fun onDestroyView() {
        restorePreviousTitle()
        activity?.setDisplayHomeAsUp(false)
        activity?.title = storedBarTitle
        super.onDestroyView()
        activity!!.invalidateOptionsMenu()
    }

    /**
     * A null menu throws here. An empty menu is left as it is.
     */
    private fun setMenuVisibility(visibility: Boolean, menu: Menu?) {
        if (menu!!.size() > 0) {
            // saved and favourite items keep their own visibility
            (0 until menu.size()).asSequence()
                .map { menu.getItem(it) }
                .filter { it.itemId != R.id.saved_item && it.itemId != R.id.favourite_item }
                .forEach { it.isVisible = visibility }
        }
    }

    /**
     * Returns null when there are no arguments, no "arg_reveal_setting" key, or a null value under
     * that key. Otherwise centerY is moved down by the action bar height in pixels, for example
     * 300 + 168 = 468. If the attribute does not resolve, the height stays 0 and the center is
     * unchanged.
     */
    private fun retrieveRevealSettings(): AnimationUtil.RevealAnimationSetting? {
        val args = arguments
        return if (args != null) {
            if (args.containsKey("arg_reveal_setting")) {
                val settings: AnimationUtil.RevealAnimationSetting? =
                    args.getParcelable<AnimationUtil.RevealAnimationSetting>("arg_reveal_setting")
                if (settings != null) {
                    // shift the reveal center below the action bar
                    val tv = TypedValue()
                    var actionbarHeight = 0
                    if (activity!!.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) actionbarHeight =
                        TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                    settings.setCenterY(settings.getCenterY() + actionbarHeight)
                }
                settings
            } else null
        } else null
    }

    /**
     * The service goes under "geo_report_service_code" and previousBarTitle goes under TITLE. The
     * new fragment is added under its canonical class name.
     */
    private fun openSubmitScreen(service: Open311ServiceSetting) {
        val fragment = GeoReportSubmitFragment().apply {
            val data = Bundle().apply {
                putParcelable("geo_report_service_code", service)
                putString(TITLE, previousBarTitle)
            }

            arguments = data
        }

        activity?.apply {
            addFragment(fragment, GeoReportSubmitFragment::class.java.canonicalName, true)
        }
    }

    companion object {
        @JvmField
        var TITLE = "action_bar_title"
    }
}
