/*
 * Builds the pages of a profile setup pager from the account fields that are still empty: gender,
 * name, birthday and zip, always in that order. The page order is worked out lazily on the first
 * getCount call and stored in `type`. getPageName and getItem map positions through `type`, so
 * before that first call they give an empty title and a null fragment. Each page that is created
 * or restored is kept as an observer in `list` at its position. notifyViewDataChanged can then
 * push a Bundle to one page, and clear removes the fragment pages from the activity.
 */
package pro.theboard.common.setupflow

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.ViewGroup
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import java.util.LinkedList
import pro.theboard.common.setupflow.pages.BirthdayPageFragment
import pro.theboard.common.setupflow.pages.GenderPageFragment
import pro.theboard.common.setupflow.pages.NamePageFragment
import pro.theboard.common.setupflow.pages.zip.ZipPageFragment
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.storage.Account
import pro.theboard.storage.BaseAccount

class ProfileSetupAdapter
constructor(fm: FragmentManager, account: BaseAccount) : FragmentPagerAdapter(fm)
{
    val hasGenderPage : Boolean
    val hasNamePage : Boolean
    val hasZipPage : Boolean
    val hasBirthdayPage : Boolean

    init {
        // A gender counts as missing when it is null or Not_selected.
        hasGenderPage = (account.gender == null || account.gender == Gender.Not_selected)
        // The name page is never shown to ANONIMUS users, and it is shown to others only when both
        // first and last name are empty.
        hasNamePage = (account.userStatusInSystem != Account.UserLogStatus.ANONIMUS &&
                TextUtils.isEmpty(account.firstName) &&
                TextUtils.isEmpty(account.lastName))
        hasZipPage = (TextUtils.isEmpty(account.zipcode))
        hasBirthdayPage = (TextUtils.isEmpty(account.birthdayString))
    }

    private val type = arrayListOf<Int>()

    var hasInterests = false
        private set

    // Also fills the page order in `type` on first access.
    private val countItem : Int by lazy {
        // Example: if only gender and zip are missing, `type` becomes [GENDER, ZIP] and the count
        // is 2, so position 1 maps to ZIP.
        var count = 0
        if (hasGenderPage) {
            type.add(GENDER)
            count++
        }
        if (hasNamePage) {
            type.add(NAME)
            count++
        }
        if (hasBirthdayPage) {
            type.add(BIRTHDAY)
            count++
        }
        if (hasZipPage) {
            type.add(ZIP)
            count++
        }

        count
    }


    // Observers are indexed by page position and filled by both getItem and instantiateItem.
    private val list = LinkedList<SetupProfileObserver>()

    private fun getViewType(position: Int) : Int {
        // Positions past the computed order give -1, which falls to the empty and null branches of
        // the callers.
        return if (type.size > position) type[position] else -1
    }

    fun getPageName(position: Int) : String {
        val viewType = getViewType(position)
        return when(viewType) {
            NAME -> Sydalio.getString(R.string.new_login_name_input_scene_title, "")
            ZIP -> Sydalio.getString(R.string.profile_info_zip_hint, "")
            GENDER -> Sydalio.getString(R.string.profile_info_gender_hint, "")
            BIRTHDAY -> Sydalio.getString(R.string.profile_info_birthday_hint, "")
            else -> ""
        }
    }

    override fun getItem(position: Int): Fragment? {
        var fragment : Fragment? = null
        val viewType = getViewType(position)

        fragment = when (viewType) {
            GENDER -> GenderPageFragment()
            NAME -> NamePageFragment()
            ZIP -> ZipPageFragment()
            BIRTHDAY -> BirthdayPageFragment()
            else -> null
        }

        // Every created item appends one observer; instantiateItem then stores each page at its
        // own position, so `list` indexes match positions in any order.
        if (fragment != null && fragment is SetupProfileObserver)
            list += fragment
        else
            list += object : SetupProfileObserver {
                override fun onPageUpdate(bndl: Bundle) {
                }
            }

        return fragment
    }

    // Restored fragments come back without getItem, so each instantiated item is recorded at its
    // position here as well.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position)
        if (item is SetupProfileObserver) {
            // Pads with no-op observers so that `list[position]` exists before it is overwritten.
            while (list.size <= position)
                list += object : SetupProfileObserver {
                    override fun onPageUpdate(bndl: Bundle) {
                    }
                }
            list[position] = item
        }
        return item
    }

    override fun getCount() = countItem

    fun clear(activity : AppCompatActivity) {
        activity.run {
            if (!isFinishing) {
                // Copies the observers into a new list before any removal is queued.
                val pages = (0 until list.size).map {
                    list[it]
                }
                for (item in pages)
                    if (item is Fragment)
                        // Each page is removed in its own transaction, and nothing is removed once
                        // the activity is finishing.
                        supportFragmentManager!!.beginTransaction().remove(item).commit()
            }
        }
    }

    fun notifyViewDataChanged(position: Int, bndl: Bundle = Bundle.EMPTY) {
        // Positions with no recorded observer are ignored.
        if (position < list.size)
            list[position].onPageUpdate(bndl)
    }

    interface SetupProfileObserver {
        fun onPageUpdate(bndl: Bundle = Bundle.EMPTY)
    }

    companion object {
        /**
         * GENDER, NAME, ZIP and BIRTHDAY are the codes stored in `type`; the page order comes from
         * countItem, not from these numbers.
         */
        const val ONBOARDING_DEFAULT = 3
        const val ONBOARDING_EXCEPT_PROFILE = 2
        @JvmField val GENDER = 0
        @JvmField var NAME = 1
        @JvmField var ZIP = 2
        @JvmField var BIRTHDAY = 3
    }
}
