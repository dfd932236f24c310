/*
 * Collects a first and last name in two text fields and saves both, trimmed, into the user
 * profile. Every text change cancels any pending save and schedules a new one 200 ms later on a
 * Handler, so a burst of typing leads to a single save after the pause. The save reads both fields
 * together, so a change in one also rewrites the other. When the page is shown, focus goes to the
 * first name if it is empty, otherwise to the last name, and the keyboard opens.
 */
package pro.theboard.common.setupflow.pages

import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.ProfileSetupAdapter
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.showKeyBoard

class NamePageFragment : BaseFragment(), ProfileSetupAdapter.SetupProfileObserver {

    private val layoutId: Int = R.layout.fragment_name_page

    override fun getLayoutId(): Int = layoutId

    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private val handle: Handler = Handler()
    /**
     * Uses the nullable view rather than requireView, so a save that runs after the view is gone
     * does nothing instead of throwing.
     */
    private val textSaver: Runnable = Runnable {
        view?.findViewById<TextInputEditText>(R.id.firstNameField)?.let {
            Account.getUserProfile().firstName = it.text.toString().trim()
        }
        view?.findViewById<TextInputEditText>(R.id.lastNameField)?.let {
            Account.getUserProfile().lastName = it.text.toString().trim()
        }
    }

    override fun initializeViews() {
        requireView().findViewById<TextView>(R.id.firstNameTag)?.let {
            Sydalio.setText(it, Sydalio.getString(R.string.geo_report_addinfo_firstname_hint, "")+":")
        }
        requireView().findViewById<TextView>(R.id.lastNameTag)?.let {
            Sydalio.setText(it, Sydalio.getString(R.string.geo_report_addinfo_lastname_hint, "")+":")
        }
        requireView().findViewById<TextInputEditText>(R.id.firstNameField)?.addTextChangedListener(getTextWatcher())
        requireView().findViewById<TextInputEditText>(R.id.lastNameField)?.addTextChangedListener(getTextWatcher())
    }

    override fun onPageUpdate(bndl: Bundle) {
        // Null or empty first name text gets focus; otherwise the last name field is focused even
        // if it already holds text.
        if (requireView().findViewById<TextInputEditText>(R.id.firstNameField)?.text.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.firstNameField)?.requestFocus()
        } else {
            requireView().findViewById<TextInputEditText>(R.id.lastNameField)?.requestFocus()
        }
        this.activity?.let { it.showKeyBoard() }
    }

    private fun getTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Removing before posting keeps at most one save pending. For example, typing
                // "Ann" quickly posts three times but saves once, 200 ms after the last key.
                handle.removeCallbacks(textSaver)
                handle.postDelayed(textSaver, 200)
            }
        }
    }
}
