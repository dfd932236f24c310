/*
 * Profile setup page where the user types a zip code or opens PostalCodeMapFragment to pick one.
 * Each edit reschedules a 200 ms delayed save of the trimmed field text into the stored user
 * profile, so only the last edit in a quick burst is written. A zip sent back from the map arrives
 * in onPageUpdate, is put into the field, and reaches the profile through the same text-watcher
 * path.
 */
package pro.theboard.common.setupflow.pages.zip

import android.os.Bundle
import android.os.Handler
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.ProfileSetupAdapter
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.showKeyBoard

class ZipPageFragment : BaseFragment(), ProfileSetupAdapter.SetupProfileObserver {
    override fun getLayoutId(): Int = R.layout.fragment_zip_page

    private val handle = Handler()

    /**
     * Copies the trimmed field text into the stored profile's zipcode; any Runnable still pending
     * runs on the handler's thread after the delay.
     */
    private val textSaver = object : Runnable {
        override fun run() {
            // Runs later on the main thread, so the view may already be gone when the
            // delay expires.
            view?.findViewById<TextInputEditText>(R.id.zipField)?.apply {
                Account.getUserProfile().zipcode = text.toString().trim()
            }
        }
    }

    override fun initializeViews() {
        view!!.findViewById<TextView>(R.id.pageTag)?.setText(Sydalio.getString(R.string.setupflow_info_zip_hint, "") + ":")
        view!!.findViewById<TextInputEditText>(R.id.zipField)?.addTextChangedListener(getTextWatcher())
        view!!.findViewById<MaterialButton>(R.id.mapBtn)?.setOnClickListener {
            openMapFragment()
        }
        view!!.findViewById<TextInputEditText>(R.id.zipField)?.requestFocus()
    }

    override fun onPageUpdate(bndl: Bundle) {
        // Bundles without the map's key leave the field alone but still show the keyboard.
        if (bndl.containsKey(PostalCodeMapFragment.POSTAL_CODE)) {
            // A missing or null value comes back as "", so the field is cleared rather than
            // crashing.
            val zip = bndl.getString(PostalCodeMapFragment.POSTAL_CODE, "")

            // setText fires the text watcher, so the map's zip is saved to the profile through the
            // debounce as well.
            view!!.findViewById<TextInputEditText>(R.id.zipField)?.setText(zip)
            // Puts the cursor after the last character, for example at index 5 for "12345".
            view!!.findViewById<TextInputEditText>(R.id.zipField)?.setSelection(zip.length)
        }

        activity?.showKeyBoard()
    }

    private fun openMapFragment() {
        AnaliticsEventHelper().setupZipMapFind()

        activity?.addFragment(PostalCodeMapFragment.newInstance(), PostalCodeMapFragment::class.java.canonicalName, true)
    }

    private fun getTextWatcher() = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Do nothing
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Debounce saving of the typed zip code
            handle.removeCallbacks(textSaver)
            // Typing "9", "0" and "2" within 200 ms cancels the first two posts, so only "902" is
            // saved.
            handle.postDelayed(textSaver, 200)
        }
    }
}
