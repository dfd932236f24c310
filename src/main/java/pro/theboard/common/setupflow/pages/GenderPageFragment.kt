/*
 * Shows three gender options in a recycler view and writes the chosen one to the user profile. The
 * adapter is built on first access from Male, Female and Other, converted by
 * OptionListAdapter.mapGenders, with this fragment as its click listener. Each click stores the
 * option's gender, or Not_selected when the option is reported as unselected.
 */
package pro.theboard.common.setupflow.pages

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.os.Bundle
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.ProfileSetupAdapter
import pro.theboard.common.setupflow.pages.adapter.OptionListAdapter
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.hideKeyBoard

class GenderPageFragment : BaseFragment(), OptionListAdapter.OnItemClickListener, ProfileSetupAdapter.SetupProfileObserver {

    private val layoutId: Int = R.layout.fragment_gender_page

    /**
     * Built lazily on first use in initializeViews; later accesses, including after the views are
     * recreated, reuse the same filled adapter.
     */
    val adapter by lazy {
        val list = arrayListOf<Gender>()
        list.add(Gender.Male)
        list.add(Gender.Female)
        list.add(Gender.Other)
        OptionListAdapter().apply {
            clickListener = this@GenderPageFragment
            this.list.addAll(OptionListAdapter.mapGenders(list))
        }
    }

    override fun getLayoutId(): Int = layoutId

    override fun onPageUpdate(bndl: Bundle) {
        this.activity?.let { it.hideKeyBoard() }
    }

    override fun initializeViews() {
        requireView().findViewById<TextView>(R.id.pageTag)?.let {
            Sydalio.setText(it,  Sydalio.getString(R.string.gender_title, "")+":")
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerGenderView)?.layoutManager =
                LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerGenderView)?.adapter = adapter
    }

    override fun OnItemClick(option: OptionListAdapter.Option) {
        // The gender is looked up from the option title, so titles must match what getGenderByName
        // accepts. An unselected option resets the profile to Not_selected instead of keeping the
        // previous value.
        val gender = if (option.isSelected) Gender.getGenderByName(option.title) else Gender.Not_selected
        Account.getUserProfile().gender = gender
    }
}
