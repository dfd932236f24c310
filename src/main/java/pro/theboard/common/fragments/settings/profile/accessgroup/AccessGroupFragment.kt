/*
 * Shows the signed-in user's access groups and lets them join a new group by typed code or leave
 * an existing one. The screen is built in a fixed order: a join row is placed after the progress
 * bar, then one read-only row per stored group is inserted just above that join row. Join and
 * unjoin requests go through the view model, which returns deferred LiveData; each response is
 * observed once, then the stored profile's group list is edited and saved, and a row is added or
 * faded out. All view lookups assume the fragment's view exists, so the work only runs after the
 * layout is created.
 */
package pro.theboard.common.fragments.settings.profile.accessgroup

import android.animation.Animator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.closestKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider

import pro.theboard.common.base.BaseFragment
import pro.theboard.di.AccessGroupsModule
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.inflate
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class AccessGroupFragment : BaseFragment(),
        KodeinAware {

    private val parentKodein by closestKodein()
    /**
     * Extends the parent container without caching, lets the imported module override parent
     * bindings, and binds the factory with a provider so each lookup builds a new factory whose
     * dependency comes from this container.
     */
    override val kodein by Kodein.lazy {
        extend(parentKodein, copy = Copy.NonCached)
        import(AccessGroupsModule(), allowOverride = true)
        bind() from provider {
            AccessGroupsViewModelFactory(instance())
        }
    }
    /**
     * Read once when the fragment is created; only initializeViews uses this snapshot, while join
     * and unjoin re-read the profile from Account.
     */
    private val account = Account.getUserProfile()
    override fun getLayoutId() = R.layout.fragment_access_groups
    /**
     * Stays null until inflateJoinControll runs; group rows use its current index as their
     * insertion point.
     */
    private var parentJoinLayout: View? = null

    /**
     * Lazy, so the container lookup and the view model request wait until first use;
     * ViewModelProviders hands back the view model already stored for this fragment if there is
     * one.
     */
    internal val viewModel: AccessGroupsViewModel by lazy {
        val viewModelFactory: AccessGroupsViewModelFactory by instance()
        ViewModelProviders.of(this, viewModelFactory)
                .get(AccessGroupsViewModel::class.java)
    }

    override fun initializeViews() {
        // The empty string is the fallback Sydalio returns when the key has no translation.
        setTitle(Sydalio.getString(R.string.settings_profile_promo_group_join_group_hint, ""))
        activity?.setDisplayHomeAsUp(true)
        // Must come before the group rows, since each group row is inserted at the join row's
        // index.
        inflateJoinControll()
        account.accessGroups?.forEach {
            inflateUnJoinControll(it)
        }
    }

    /**
     * Inserting at the join row's index pushes the join row down, so each new group lands directly
     * above it. For example, [progressBar, join] becomes [progressBar, group, join].
     */
    internal fun inflateUnJoinControll(accessGroup: AccessGroup?) {
        accessGroup ?: return
        val itemLayout = view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)
                ?.inflate(R.layout.access_group_item)?.apply {
                    // The group id becomes the view id so unjoinFromGroup can find this row again.
                    id = accessGroup.id
                    // Kept hidden while it is filled in; it is then shown at alpha 0 and faded to
                    // 1 over 300 ms.
                    visibility = View.INVISIBLE
                }
        val index = view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)
                ?.indexOfChild(parentJoinLayout) ?: 7
        view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)?.addView(itemLayout, index)
        val groupField = itemLayout?.findViewById<EditText>(pro.theboard.hyvinka.R.id.groupField)
        groupField?.let { Sydalio.setText(it, accessGroup.name) }
        // The name is display-only; this row exists only for leaving the group.
        groupField?.isEnabled = false
        itemLayout?.findViewById<TextInputLayout>(R.id.groupInputLayout)
                ?.hint = Sydalio.getString(R.string.settings_profile_promo_group_name_hint, "")
        itemLayout?.findViewById<MaterialButton>(R.id.unjoin)?.apply {
            Sydalio.setText(this, Sydalio.getString(R.string.settings_profile_promo_group_unjoin_button_text, ""))
            strokeColor = ContextCompat.getColorStateList(context, R.color.finish_description_text_color)
            setTextColor(ContextCompat.getColorStateList(context, R.color.finish_description_text_color))
            // The click does not leave the group straight away; it opens a confirmation dialog
            // first.
            setOnClickListener {
                unjoinAccessGroup(accessGroup.id)
            }
        }

        itemLayout?.alpha = 0f
        itemLayout?.visibility = View.VISIBLE
        itemLayout?.animate()
                ?.alpha(1f)
                ?.setDuration(300)
                ?.start()
    }

    private fun unjoinAccessGroup(id: Int) {
        // If the fragment has no context, no dialog appears and nothing is sent.
        context?.let { context ->
            AlertDialog.Builder(context)
                    .setMessage(Sydalio.getString(R.string.settings_profile_promo_group_unjoin_confirmation_title, ""))
                    .setNegativeButton(Sydalio.getString(R.string.cancel, ""), null)
                    .setPositiveButton(Sydalio.getString(R.string.confirm_title, ""), { _, _ -> unjoinFromGroup(id) })
                    .show()
        }
    }

    private fun unjoinFromGroup(accessGroupID: Int) {
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        launch {
            val bundle = Bundle()
            // The id goes out as an Int under "access_group", while joinAccessGroup sends the
            // typed code as a String under the same key.
            bundle.putInt("access_group", accessGroupID)
            val result = viewModel.unjoinAccessGroup(bundle).await()
            // The observer removes itself on the first emission, so each request is handled once;
            // the spinner is hidden even when the data is null.
            result.observe(this@AccessGroupFragment, Observer { data ->
                result.removeObservers(this@AccessGroupFragment)
                view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
                data ?: return@Observer
                // A failed detach keeps the group in the stored profile, as on screen.
                if (!data.isSuccessful || data.localizrMessage.isNotBlank()) return@Observer
                // Removes the first group whose id matches from the stored list and saves the
                // list; the break stops the loop right after the removal.
                val accessGroups = Account.getUserProfile().accessGroups
                for (accessGroup in accessGroups) {
                    if (accessGroup.id == accessGroupID) {
                        accessGroups.remove(accessGroup)
                        break
                    }
                }
                Account.getUserProfile().saveAccessGroups(accessGroups)

                // The row is removed only on success with a blank message; otherwise it stays on
                // screen.
                if (data.isSuccessful && data.localizrMessage.isBlank()) {
                    // Looks up the row by the id given to it in inflateUnJoinControll, fades it
                    // out over 300 ms and removes it when the animation ends. The end callback
                    // uses view? because the view may be gone by then.
                    val accessGroupView = view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)
                            .findViewById<View>(accessGroupID)
                    accessGroupView?.alpha = 1f
                    accessGroupView?.animate()
                            ?.alpha(0f)
                            ?.setDuration(300)
                            ?.setListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(p0: Animator?) {}

                                override fun onAnimationEnd(p0: Animator?) {
                                    view?.findViewById<LinearLayout>(R.id.accessGroupContainer)
                                            ?.removeView(accessGroupView)
                                }

                                override fun onAnimationCancel(p0: Animator?) {}

                                override fun onAnimationStart(p0: Animator?) {}

                            })
                            ?.start()
                }
            })
        }
    }


    /**
     * The join row is inflated from the same layout as the group rows. If the progress bar is not
     * a child, indexOfChild returns -1 and the row goes to index 0.
     */
    private fun inflateJoinControll() {
        parentJoinLayout = view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)
                ?.inflate(R.layout.access_group_item)
        val index = view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)
                ?.indexOfChild(view!!.findViewById<ProgressBar>(R.id.progressBar)) ?: 1
        view!!.findViewById<LinearLayout>(R.id.accessGroupContainer)?.addView(parentJoinLayout, index + 1)
        val inputLayout = parentJoinLayout?.findViewById<TextInputLayout>(R.id.groupInputLayout)
        inputLayout?.hint = Sydalio.getString(R.string.settings_profile_promo_group_pin_code_hint, "")
        // In this row the button named unjoin is the join button. It stays hidden until the field
        // has text; the watcher at 188 controls that.
        val unjoinButton = parentJoinLayout?.findViewById<MaterialButton>(R.id.unjoin)
        unjoinButton?.let {
            it.visibility = View.INVISIBLE
            Sydalio.setText(it, Sydalio.getString(R.string.settings_profile_promo_group_join_button_text, ""))
            it.strokeColor = ContextCompat.getColorStateList(it.context, R.color.user_info_join_color)
            it.setTextColor(ContextCompat.getColorStateList(it.context, R.color.user_info_join_color))
            // The watcher shows the button for any non-empty text, including spaces only. Clicking
            // with spaces only then shows the minimum-characters error instead of joining.
            it.setOnClickListener {
                inputLayout?.error = null
                val groupID = parentJoinLayout?.findViewById<EditText>(R.id.groupField)
                if (groupID?.text.isNullOrBlank()) {
                    inputLayout?.error = Sydalio.getString(R.string.settings_profile_promo_group_pin_min_char, "")
                } else {
                    joinAccessGroup()
                }
            }
        }

        parentJoinLayout?.findViewById<EditText>(pro.theboard.hyvinka.R.id.groupField)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.isEmpty()) {
                    unjoinButton?.visibility = View.INVISIBLE
                } else {
                    unjoinButton?.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
    }


    /**
     * Hides the keyboard, then disables the input and shows the spinner while the request is
     * pending. The typed text is sent as is, and the response re-enables the input.
     */
    private fun joinAccessGroup() {
        activity?.hideKeyBoard()
        val field = parentJoinLayout?.findViewById<EditText>(pro.theboard.hyvinka.R.id.groupField)
        val inputLayout = parentJoinLayout?.findViewById<TextInputLayout>(R.id.groupInputLayout)

        if (field != null && field.length() > 0) {
            inputLayout?.isEnabled = false
            inputLayout?.error = null
            val bundle = Bundle()
            bundle.putString("access_group", field.text.toString())
            view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            launch {
                val result = viewModel.joinAccessGroup(bundle).await()
                result.observe(this@AccessGroupFragment, Observer {
                    result.removeObservers(this@AccessGroupFragment)
                    inputLayout?.isEnabled = true
                    view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
                    it?.let {
                        // On success the returned group is added only if no stored group equals it
                        // under its equals method. After adding, the list is saved, the field is
                        // cleared and a row is inserted. If the group is already stored, nothing
                        // changes and the typed text stays in the field.
                        when (it.isSuccessful) {
                            true -> {
                                val profile = Account.getUserProfile()
                                val accessGroups = profile.accessGroups
                                val safeGroup = accessGroups.find { accessGroup ->
                                    accessGroup == it.value
                                }
                                if (safeGroup == null) {
                                    accessGroups.add(it.value)
                                    profile.saveAccessGroups(accessGroups)
                                    Sydalio.setText(field, "")
                                    inflateUnJoinControll(it.value)
                                }
                            }
                            false -> {
                                // On failure the server's localized message is shown as the field
                                // error and the profile is left as it was.
                                inputLayout?.error = it.localizrMessage
                            }
                        }

                    }
                })
            }
        } else {
            // An empty field shows the enter-group-id hint instead of sending a request.
            inputLayout?.error = Sydalio.getString(R.string.settings_profile_promo_group_enter_group_id_hint, "")
        }

    }


    /**
     * Turns off the home-as-up arrow and hides the keyboard before the view is torn down.
     */
    override fun onDestroyView() {
        activity?.setDisplayHomeAsUp(false)
        activity?.hideKeyBoard()
        super.onDestroyView()
    }
}
