/*
 * Shows an account sync code fetched through SyncModelView and counts down its ten-minute
 * lifetime. onViewCreated starts the first request and wires the refresh button. syncAccount()
 * shows the progress bar and attaches one observer per view. That observer branches on the
 * response code to show the code and start the timer, or to show an error text. startCounter()
 * writes the remaining mm:ss each second and marks the code expired at the end, and onDestroyView
 * cancels the timer and detaches the observer so a recreated view wires it again.
 */
package pro.theboard.common.fragments.settings

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.text.SimpleDateFormat
import java.util.TimeZone

import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class SyncFragment : BaseBoardFragment() {

    /**
     * Scoped to this fragment, so every call below reaches the same ViewModel and therefore the
     * same LiveData.
     */
    private val modelProvider: SyncModelView by lazy { ViewModelProviders.of(this).get(SyncModelView::class.java) }
    /**
     * Formats a millisecond count as minutes and seconds; UTC keeps the local offset out, so
     * 125000 ms prints as 02:05.
     */
    private val sdf = SimpleDateFormat("mm:ss", LocaleUtil.getLocaleCurrent()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Null means no observer is attached to the current view; syncAccount() and onDestroyView both
     * rely on this.
     */
    private var syncAccountObserver: Observer<SyncModelView.SyncAccountResponse?>? = null
    private var timer: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { it.setDisplayHomeAsUp(true) }
        setTitle(getSydaLioString(R.string.settings_sync_accounts_title))
        if ((activity as AppCompatActivity).supportActionBar != null) {
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        syncAccount()
        // Refresh runs the same path as the first load, so it reuses the observer already
        // attached.
        this.requireView().findViewById<ImageView?>(R.id.refreshButton)?.setOnClickListener { syncAccount() }
    }

    /**
     * Each call starts a new request; the observer is attached once per view (onDestroyView
     * removes it), because syncAccount() always returns the same LiveData and a second observe
     * would deliver every response twice.
     */
    private fun syncAccount() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        requireView().findViewById<TextView?>(R.id.timeCounter)?.let { Sydalio.setText(it, "") }
        // The first call of each view wires the observer; later calls (refresh button) only
        // trigger another fetch whose result reaches the existing observer.
        if (syncAccountObserver == null) {
            configureSyncAccountObserver()
            modelProvider.syncAccount().observe(this, syncAccountObserver!!)
        } else {
            modelProvider.syncAccount()
        }
    }

    private fun configureSyncAccountObserver() {
        syncAccountObserver = object : Observer<SyncModelView.SyncAccountResponse?> {
            override fun onChanged(response: SyncModelView.SyncAccountResponse?) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                // 0, 200 and 201 count as success, and 201 is also the default in
                // SyncAccountResponse. 403 hides refresh and shows the already-synced text.
                // Anything else, including -1 from a non-HTTP failure, shows the generic error and
                // offers refresh.
                when (response!!.responseCode) {
                    0, 200, 201 -> {
                        // Black undoes the expired color that onFinish sets on the same view.
                        requireView().findViewById<TextView?>(R.id.code)?.setTextColor(Color.BLACK)
                        requireView().findViewById<ImageView?>(R.id.refreshButton)?.visibility = View.GONE
                        requireView().findViewById<TextView?>(R.id.code)?.let { Sydalio.setText(it, response.code) }
                        startCounter()
                    }
                    403 -> {
                        requireView().findViewById<ImageView?>(R.id.refreshButton)?.visibility = View.GONE
                        Sydalio.setText(requireView().findViewById<TextView>(R.id.code), Sydalio.getString(R.string.settings_sync_account_already_synced_error, ""))
                    }
                    else -> {
                        requireView().findViewById<ImageView?>(R.id.refreshButton)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView?>(R.id.code)?.let { Sydalio.setText(it, Sydalio.getString(R.string.login_error_500, "")) }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Cancelling first stops onTick and onFinish, which call requireView(), from running after
        // the view is gone.
        timer?.cancel()
        activity?.let { it.setDisplayHomeAsUp(false) }
        if (syncAccountObserver != null) {
            // syncAccount() is called here only to reach the shared LiveData, but it also starts
            // another repository request.
            modelProvider.syncAccount().removeObserver(syncAccountObserver!!)
            syncAccountObserver = null
        }
        super.onDestroyView()
    }

    private fun startCounter() {
        // Runs for 600000 ms (ten minutes) with an update about every 1000 ms, each one rewriting
        // the countdown label.
        timer = object : CountDownTimer(10 * 60 * 1000L, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                requireView().findViewById<TextView?>(R.id.timeCounter)?.let {
                    Sydalio.setText(it, "${getSydaLioString(R.string.sync_label)} ${sdf.format(millisUntilFinished)}")
                }
            }

            override fun onFinish() {
                // Touches the views only while the activity exists and is not finishing.
                if (activity != null && !activity!!.isFinishing) {
                    requireView().findViewById<TextView?>(R.id.timeCounter)?.let { Sydalio.setText(it, getSydaLioString(R.string.code_error_expired)) }
                    requireView().findViewById<TextView?>(R.id.code)?.let { it.setTextColor(ContextCompat.getColor(activity!!, R.color.ffd0021b)) }
                    // Showing refresh lets the user request a fresh code once this one has
                    // expired.
                    requireView().findViewById<ImageView?>(R.id.refreshButton)?.visibility = View.VISIBLE
                }
            }

        }
        timer?.start()
    }
}
