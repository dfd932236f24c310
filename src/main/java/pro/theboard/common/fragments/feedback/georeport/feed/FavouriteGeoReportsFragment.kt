/*
 * Shows the user's favourite geo reports by reusing the owner-list fragment but loading from the
 * presenter's favourites request, and adds a remove action to the options menu. Choosing remove
 * opens a confirmation dialog. Confirming clears all favourites through the submit presenter,
 * empties the adapter and refreshes the menu. It then delivers a bundle flagged with
 * FAVOURITE_RESET under three fragment class names, so that listening lists reload.
 */
package pro.theboard.common.fragments.feedback.georeport.feed

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.fragments.feedback.georeport.MainGeoReportFragment
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class FavouriteGeoReportsFragment : OwnerGeoReportsFragment() {

    override fun getFragmentTitle(): String {
        return getSydaLioString(R.string.geo_report_favourites_title)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The base onPrepareOptionsMenu hides this remove item while the adapter is empty and the
        // fragment is visible; the invalidateOptionsMenu calls below re-run that check.
        inflater!!.inflate(R.menu.remove_menu, menu)
        Sydalio.localizeMenu(inflater, R.menu.remove_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.remove_item) {
            onRemoveMenuClick()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        activity?.let { it.setDisplayHomeAsUp(false) }
        activity?.setTitle(storedBarTitle)
        super.onDestroyView()
    }

    private fun onRemoveMenuClick() {
        val alert = AlertDialog.Builder(activity!!)
                .setMessage(getSydaLioString(R.string.rss_favourites_clear_warning))
                .setTitle(getSydaLioString(R.string.rss_favourites_clear_all_confirm_alert))
                .setPositiveButton(getSydaLioString(R.string.rss_favourites_clear_all_btn_title)) { _, _ -> removeFromFavourites() }
                .setNegativeButton(getSydaLioString(R.string.cancel)) { dialog, _ -> dialog!!.dismiss() }
                .create()
        // The buttons are tinted in the show listener because AlertDialog.getButton returns null
        // until the dialog has been shown.
        alert.setOnShowListener { di ->
            val color = ContextCompat.getColor(activity!!, R.color.colorAccent)
            (di as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
            di.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
        }
        alert.show()
    }

    private fun removeFromFavourites() {
        submitPresenter!!.clearAllFavourites()
        geoReportAdapter.clearCollection()
        // Through the OwnerGeoReportsFragment override, the message is ignored and this only hides
        // the progress container while the fragment is visible.
        showError("")
        activity!!.invalidateOptionsMenu()
        val bndl = Bundle()
        bndl.putBoolean(FAVOURITE_RESET, true)
        broadcastDeliverResult(bndl)
    }

    /**
     * The same bundle goes to MainGeoReportFragment, this class and OwnerGeoReportsFragment, and
     * each receiver reads the FAVOURITE_RESET flag from it.
     */
    private fun broadcastDeliverResult(bndl: Bundle) {
        val activity = activity
        if (activity != null) {
            activity.deliverResult(MainGeoReportFragment::class.java.canonicalName, bndl)
        }
        activity?.let { it.deliverResult(FavouriteGeoReportsFragment::class.java.canonicalName, bndl) }
        activity?.let { it.deliverResult(OwnerGeoReportsFragment::class.java.canonicalName, bndl) }
    }

    override fun getGeoReports() {
        val bundle = Bundle()
        bundle.putBoolean("is_network_broken", isNetworkAvailble)
        // The favourites request differs from the base class, which calls getOwnerRequestList with
        // the same bundle.
        presenter!!.getFavouriteRequestList(bundle)
    }

    override fun onReportsReceive(collections: List<ServiceList>) {
        super.onReportsReceive(collections)
        // The menu is rebuilt after each load so the remove item follows the new item count.
        activity!!.invalidateOptionsMenu()
    }

    companion object {
        @JvmField
        var FAVOURITE_RESET = "favourite_reset"
    }

}
