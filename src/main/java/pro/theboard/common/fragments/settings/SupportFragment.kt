/*
 * Runs a support-report form that collects an email, a reason and a message, and sends them to
 * ReportPresenter as a Bundle. Text edits, reason choices and connectivity broadcasts all end in
 * validateReportInformation, which keeps the send button enabled only when every field passes and
 * the network is up. The network state comes from an Rx subscription made in initializeViews and
 * disposed in onDestroyView. The reason is picked in a single-choice dialog whose apply button
 * writes reasson. While a send runs, the presenter drives showLoading, hideLoading and
 * onReportSend.
 */
package pro.theboard.common.fragments.settings

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatDrawableManager
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.cantrowitz.rxbroadcast.RxBroadcast
import com.lapioworks.cards.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.LinkedList

import kotlinx.android.synthetic.main.fragment_support.*

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.adapter.filter.FilterCategoryAdapter
import pro.theboard.common.fragments.adapter.filter.ISelectionStateFilter
import pro.theboard.network.presenters.ReportPresenter
import pro.theboard.network.presenters.views.ReportDataView
import pro.theboard.storage.Account
import pro.theboard.utils.EmailUtil
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.NetworkUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class SupportFragment : BaseFragment(), AdapterView.OnItemSelectedListener, ReportDataView {

  /**
   * The presenter is given this fragment, whose ReportDataView overrides below handle loading and
   * the send result.
   */
  private val presenter = ReportPresenter(this)
  private var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper? = null
  /**
   * Starts true, so the button can be enabled before the first connectivity broadcast arrives;
   * handleNetwork updates it afterwards.
   */
  private var isNetworkActive = true
  private var filterDialog: AlertDialog? = null
  private var mNetworkSubscription: Disposable? = null
  /**
   * Chosen reason text, empty until the dialog's apply button or onItemSelected sets it;
   * isReasonValid rejects both empty and the placeholder prompt.
   */
  private var reasson = ""
  private val layoutId = R.layout.fragment_support

  override fun getLayoutId(): Int {
    return layoutId
  }

  override fun initializeViews() {
    activity?.let { it.setDisplayHomeAsUp(true) }
    setTitle(Sydalio.getString(R.string.settings_report, ""))
    // The trailing asterisk marks each of the three fields as required.
    emailInputLayout?.hint = "${Sydalio.getString(R.string.login_email_hint, "")}*"
    reasonInputLayout?.hint = "${Sydalio.getString(R.string.settings_choose_reason, "")}*"
    reportInputLayout?.hint = "${Sydalio.getString(R.string.settings_report_field_hint, "")}*"
    emailEditText?.let { Sydalio.setText(it, Account.getUserProfile().email) }
    // This subscription lives until onDestroyView calls disposeNetwork.
    subscribeToNetwork()
    setupListeners()
    val manager = AppCompatDrawableManager.get()
    val drawable = manager.getDrawable(context!!, R.drawable.ic_keyboard_arrow_down)
    reasonField?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
  }

  private fun setupListeners() {
    reasonField?.setOnClickListener {
      showReasonsDialog()
    }
    emailEditText?.addTextChangedListener(TextWatcher(this))
    reportField?.addTextChangedListener(TextWatcher(this))
    // Starts disabled; after this, validateReportInformation and hideLoading are what turn it back
    // on.
    sendReportButton?.isEnabled = false
    sendReportButton?.setOnClickListener { sendReport() }
    val contentView = activity!!.findViewById<View>(android.R.id.content)
    softKeyboardStateHelper = KeyboardUtil.KeyboardHelper(context, contentView)
    // softKeyboardStateHelper stays non-null from here until onDestroyView, which dereferences it
    // with !! before clearing it.
    softKeyboardStateHelper!!.addSoftKeyboardStateListener(keyboardListener)
  }

  /**
   * Checks in order: valid email, non-empty report, then reason; only when all pass does the
   * button follow the network flag. For example, a valid email and text with reason chosen while
   * offline still leaves the button disabled.
   */
  fun validateReportInformation(){
    if(!EmailUtil.isValidEmail(emailEditText?.text.toString())) {
      sendReportButton?.isEnabled = false
    } else if(TextUtils.isEmpty(reportField?.text.toString())) {
      sendReportButton?.isEnabled = false
    } else if(!isReasonValid()) {
      sendReportButton?.isEnabled = false
    } else{
      sendReportButton?.isEnabled = isNetworkActive
    }
  }

  private fun isReasonValid(): Boolean {
    // The prompt string is the same one used as the field hint and dialog title, so holding it
    // counts as no choice.
    val defaultReason = Sydalio.getString(R.string.settings_choose_reason, "")
    return !TextUtils.isEmpty(reasson) && !reasson.equals(defaultReason)
  }

  private fun sendReport() {
    KeyboardUtil.hideKeyBoard(view, context)
    val email = emailEditText?.text.toString()
    val report = reportField?.text.toString()
    val bundle = transformAnswerToBundle(email, reasson, report)
    presenter.sendReport(bundle)
  }

  private fun transformAnswerToBundle(email: String, reason: String, report: String): Bundle {
    return Bundle().apply {
      putString("pro.theboard.hyvinka_email", email)
      putString("pro.theboard.hyvinka_report_message", report)
      putString("pro.theboard.hyvinka_reason_issue", reason)
    }
  }

  /**
   * Each field gets its own instance, and every finished edit re-runs validation on the parent
   * fragment.
   */
  private class TextWatcher(private val parent: SupportFragment) : android.text.TextWatcher {
    override fun afterTextChanged(s: Editable?) {
      parent.validateReportInformation()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  }


  private fun prepareReasonSources(): LinkedList<FilterCategory> {
    val list = LinkedList<FilterCategory>()
    list.add(FilterCategory(name = Sydalio.getString(R.string.settings_issue_report, "")))
    list.add(FilterCategory(name = Sydalio.getString(R.string.settings_crash, "")))
    list.add(FilterCategory(name = Sydalio.getString(R.string.settings_feedback, "")))
    list.add(FilterCategory(name = Sydalio.getString(R.string.settings_other, "")))
    // Marks the entry equal to the current reason, so reopening the dialog shows the last applied
    // choice; with reasson empty, nothing is marked.
    for(item in list) {
      item.isSelected = reasson.equals(item.name)
    }
    return list
  }

  private fun showReasonsDialog() {
    // Repeated taps on the reason field do not stack a second dialog over one already showing.
    if (filterDialog?.isShowing == true) {
      return
    }
    val builder = AlertDialog.Builder(activity!!)
    builder.setPositiveButton(Sydalio.getString(R.string.apply, ""), dialogPositiveButtonListener)
    builder.setAdapter(FilterCategoryAdapter.newInstance(activity,
      R.layout.filter_radiobox_item, prepareReasonSources()), null)
    builder.setCustomTitle(inflateDialogTitleView())
    filterDialog = builder.create()
    // Set after create(), once the dialog's list view exists.
    filterDialog!!.listView.setOnItemClickListener { parent, _, position, _ ->
      changeItemState(parent, position)
    }
    // Only cancel clears the reference; after apply, filterDialog still points to a dismissed
    // dialog, whose isShowing is false, so the guard above lets a new one open.
    filterDialog!!.setOnCancelListener {
      it.dismiss()
      filterDialog = null
    }
    filterDialog!!.show()
  }

  private fun inflateDialogTitleView(): View {
    val viewTitle = LayoutInflater.from(activity).inflate(R.layout.filter_item_title, null)
    viewTitle.findViewById<View>(R.id.checkAllbox).visibility = View.GONE
    viewTitle.findViewById<View>(R.id.checkboxTitle).visibility = View.GONE
    val titleText = viewTitle.findViewById<TextView>(R.id.text1)
    Sydalio.setText(titleText, Sydalio.getString(R.string.settings_choose_reason, ""))
    return viewTitle
  }

  // Single-choice selection: clear all, mark the tapped item, enable "apply" only when something is selected
  private fun changeItemState(parent: AdapterView<*>, position: Int) {
    if (parent.adapter != null) {
      val filter = parent.adapter as ISelectionStateFilter
      filter.checkOutAll()
      filter.setItemState(position, true)
      // Assumes the dialog being tapped is the one held in filterDialog.
      val button = filterDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
      button.isEnabled = filter.selectedCount != 0
    }
  }

  /**
   * Builds a new listener on each access. Takes the first selected item only; if none is selected,
   * reasson and the field stay unchanged.
   */
  private val dialogPositiveButtonListener: DialogInterface.OnClickListener
    get() = DialogInterface.OnClickListener { dialog, _ ->
      val listView = (dialog as AlertDialog).listView
      for (item in (listView.adapter as FilterCategoryAdapter).collection) {
        if (!item.isSelected) {
          continue
        }
        reasson = item.name
        reasonField?.let { Sydalio.setText(it, reasson) }
        validateReportInformation()
        break
      }
    }

  override fun onDestroyView() {
    activity?.let { it.setDisplayHomeAsUp(false) }
    disposeNetwork()
    // Requires initializeViews to have run, since the helper is created in setupListeners.
    softKeyboardStateHelper!!.forceSoftKeyboardClosed(view, context)
    softKeyboardStateHelper = null
    restorePreviousTitle()
    super.onDestroyView()
  }

  override fun onStop() {
    super.onStop()
    // Dismisses any open reason dialog when the fragment stops; the reference is left set.
    filterDialog?.dismiss()
  }

  private fun disposeNetwork() {
    if (mNetworkSubscription != null && !mNetworkSubscription!!.isDisposed)
      mNetworkSubscription!!.dispose()
  }

  private fun subscribeToNetwork() {
    mNetworkSubscription = listenToNetwork(activity!!).subscribe { this.handleNetwork(it) }
  }

  private fun handleNetwork(isNetworkActive: Boolean) {
    this.isNetworkActive = isNetworkActive
    // The toast appears only while the fragment is visible, but validation still runs so the
    // button turns off either way.
    if (!isNetworkActive && isVisible) {
      showNetworkError()
    }
    validateReportInformation()
  }

  private fun showNetworkError() {
    ToastBuilder().setCustomView(activity, R.layout.item_toast)
      .setMessage(Sydalio.getString(R.string.toast_no_internet_connection, ""))
      .setDuration(Toast.LENGTH_SHORT)
      .setImage(R.drawable.ic_error)
      .build().show()
  }

  // Emits the current network availability on every connectivity change broadcast
  private fun listenToNetwork(context: Context): Observable<Boolean> {
    val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    // The broadcast intent itself is ignored; each event re-queries NetworkUtil for the current
    // state.
    return RxBroadcast.fromBroadcast(context, intentFilter)
      .map {
        NetworkUtil.isNetworkAvailable(context)
      }
  }

  /**
   * A second way to set the reason, using the selected item's toString rather than the dialog.
   */
  override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
    reasson = parent.getItemAtPosition(position).toString()
    validateReportInformation()
  }

  override fun onNothingSelected(parent: AdapterView<*>) {

  }

  override fun onSettingsConfirmed() {}

  override fun showError(message: String) {}

  /**
   * Locks every input and the button while a send is in progress.
   */
  override fun showLoading() {
    progressBar?.visibility = View.VISIBLE
    emailInputLayout?.isEnabled = false
    reportInputLayout?.isEnabled = false
    reasonInputLayout?.isEnabled = false
    sendReportButton?.isEnabled = false
  }

  override fun onReportSend(isSuccessful: Boolean) {
    // Leaves the screen only on success and while still attached; on failure the form stays filled
    // for another try.
    if(!isDetached && activity != null && isSuccessful)
      activity!!.onBackPressed()
  }

  override fun hideLoading() {
    progressBar?.visibility = View.INVISIBLE
    emailInputLayout?.isEnabled = true
    reportInputLayout?.isEnabled = true
    reasonInputLayout?.isEnabled = true
    // Enables the button directly rather than through validateReportInformation.
    sendReportButton?.isEnabled = true
  }

  /**
   * Throws through !! when the fragment has no activity.
   */
  override fun context(): Activity {
    return activity!!
  }
}
