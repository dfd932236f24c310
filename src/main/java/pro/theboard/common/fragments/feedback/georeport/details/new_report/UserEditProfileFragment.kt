/*
 * Shows a form for the contact details of a geo report, prefilled from the fragment arguments, and
 * hands the entered values back to GeoReportSubmitFragment. onViewCreated adds an asterisk to the
 * first and last name hints, copies the trimmed argument strings into the four fields, gives every
 * field the same LengthFilter(1000), and wires up the submit button and a soft-keyboard listener.
 * On submit the checks run in order: first name, then last name, then email. Only when all of them
 * pass are the four values put into a Bundle under the same keys they were read from, delivered,
 * and the screen closed with onBackPressed.
 */
package pro.theboard.common.fragments.feedback.georeport.details.new_report

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.utils.EmailUtil
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.validation.LengthFilter

class UserEditProfileFragment: BaseBoardFragment() {
  companion object{
    /**
     * The bundle must hold all four string keys read in initializeInputFields, because each
     * getString there is forced with !!, so a missing key throws when the view is created.
     */
    fun newInstance(bndl: Bundle): UserEditProfileFragment{
      val fragment = UserEditProfileFragment()
      fragment.arguments = bndl
      return fragment
    }
  }

  /**
   * Set in onViewCreated and cleared in onDestroyView, whose !! depends on onViewCreated having
   * run first.
   */
  private var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    setTitle(getSydaLioString(R.string.geo_report_contact_info_title))

    return inflater.inflate(R.layout.user_edit_profile_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Mark the required fields with an asterisk
    requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).hint =
        requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).hint.toString() + "*"

    requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).hint =
        requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).hint.toString() + "*"

    initializeInputFields()
    setupFilters()

    requireView().findViewById<Button>(R.id.submit).setOnClickListener {
      submitUserData()
    }

    softKeyboardStateHelper =
        KeyboardUtil.KeyboardHelper(context, activity!!.window.decorView.findViewById(android.R.id.content))
    softKeyboardStateHelper!!.addSoftKeyboardStateListener(keyboardListener)
  }

  private fun setupFilters(){
    // One array instance is shared by all four fields.
    val filters = arrayOf<InputFilter>(LengthFilter(1000))
    requireView().findViewById<EditText>(R.id.firstName).filters = filters
    requireView().findViewById<EditText>(R.id.lastName).filters = filters
    requireView().findViewById<EditText>(R.id.phone).filters = filters
    requireView().findViewById<EditText>(R.id.email).filters = filters
  }

  override fun onDestroyView() {
    softKeyboardStateHelper!!.addSoftKeyboardStateListener(null)
    softKeyboardStateHelper = null
    // Puts back the activity title kept in storedBarTitle, because onCreateView replaced it with
    // the contact info title.
    activity?.title = storedBarTitle
    super.onDestroyView()
  }

  private fun initializeInputFields() {
    // Without arguments no field is filled and no field gets focus.
    arguments?.let {
      // Values are trimmed before the emptiness check, so an argument of "  " leaves the field
      // empty and its hint visible.
      it.getString("pro.theboard.hyvinka_first_name")!!.trim().let { firstName: String ->
        if (!TextUtils.isEmpty(firstName)) {
          Sydalio.setText(requireView().findViewById<EditText>(R.id.firstName), firstName)
        }
      }
      it.getString("pro.theboard.hyvinka_last_name")!!.trim().let { lastName: String? ->
        if (!TextUtils.isEmpty(lastName)) {
          Sydalio.setText(requireView().findViewById<EditText>(R.id.lastName), lastName)
        }
      }
      it.getString("pro.theboard.hyvinka_phone")!!.trim().let { phone: String? ->
        if (!TextUtils.isEmpty(phone)) {
          Sydalio.setText(requireView().findViewById<EditText>(R.id.phone), phone)
        }
      }
      it.getString("pro.theboard.hyvinka_email")!!.trim().let { email: String? ->
        if (!TextUtils.isEmpty(email)) {
          Sydalio.setText(requireView().findViewById<EditText>(R.id.email), email)
        }
      }
      requireView().findViewById<EditText>(R.id.firstName).requestFocus()
    }
  }

  private fun submitUserData() {
    // Only the two name errors are reset here, before the checks run again and set them afresh.
    requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).error = null
    requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).error = null

    // The && short-circuits, so an empty first name stops the checks and only the first name shows
    // an error; the last name and email are not checked in that pass.
    if (isFirstNameValid() &&
        isLastNameValid() &&
        isEmailValid()) {

      // The values go back exactly as typed, without trimming, so " Ann " is returned with its
      // spaces.
      val result = Bundle()
      result.putString(
          "pro.theboard.hyvinka_first_name", requireView().findViewById<EditText>(R.id.firstName).text.toString()
      )
      result.putString(
          "pro.theboard.hyvinka_last_name", requireView().findViewById<EditText>(R.id.lastName).text.toString()
      )
      result.putString(
          "pro.theboard.hyvinka_phone", requireView().findViewById<EditText>(R.id.phone).text.toString()
      )
      result.putString(
          "pro.theboard.hyvinka_email", requireView().findViewById<EditText>(R.id.email).text.toString()
      )
      // Hand the entered contact data back to the report submit screen
      activity?.let {
        it.deliverResult(GeoReportSubmitFragment::class.java.canonicalName, result)
      }

      // Runs only after delivery, so the form closes just on valid input; a failed check keeps it
      // open with its error shown.
      activity!!.onBackPressed()
    }
  }

  private fun isFirstNameValid(): Boolean {
    // TextUtils.isEmpty is true only for null or zero length, so a name made of a single space
    // counts as filled.
    return if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.firstName).text)) {
      requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).error =
          getSydaLioString(R.string.geo_report_first_name_error)
      false
    } else true
  }

  private fun isLastNameValid(): Boolean {
    return if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.lastName).text)) {
      requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).error =
          getSydaLioString(R.string.geo_report_last_name_error)
      false
    } else true
  }

  private fun isPhoneNumberValid(): Boolean {
    return if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.phone).text)) {
      requireView().findViewById<TextInputLayout>(R.id.phoneInputLayout).error =
          getSydaLioString(R.string.geo_report_phone_number_error)
      false
    } else true
  }

  private fun isEmailValid(): Boolean {
    // An empty email passes, so the email is optional; only non-empty text is checked with
    // EmailUtil.isValidEmail, and the error is set only when that check returns false.
    return if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.email).text) &&
        !EmailUtil.isValidEmail(requireView().findViewById<EditText>(R.id.email).text)) {
      requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error =
          getSydaLioString(R.string.geo_report_email_error)
      false
    } else true
  }
}
