/*
 * Shows a list of teams fetched from the server, filters it through a search field and lets the
 * signed-in user assign one of them as their team. onAttach builds a CandidatesViewModelFactory
 * from API services, data sources and repositories, and onActivityCreated uses it to get the view
 * model, so that order must hold before any request runs. initializeViews sets up the adapter and
 * then loads the teams, and the resulting LiveData is observed by a cached observer. Tapping an
 * item redraws the options menu so the done item can appear; confirming its dialog assigns the
 * selection. Every failed request goes through doOnError, which may reload gamification settings
 * and retry the same request.
 */
package pro.theboard.common.sdp_leaderboard.user_candidates

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_user_candidate.*
import kotlinx.coroutines.launch

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.sdp_leaderboard.GamificationMainFragment
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class UserCandidateFragment : BaseFragment(), CandidatesAdapter.OnCandidateClickListener {
    override fun getLayoutId(): Int = R.layout.fragment_user_candidate

    /**
     * Read once when the fragment is constructed; its name is passed to the adapter and compared
     * in onPrepareOptionsMenu, so a profile saved later in this fragment's life is not reflected
     * here.
     */
    private val userCandidate = Account.getAccountSettings().getGamificationProfile()?.team

    /**
     * Holds the CandidatesViewModelFactory, assigned only when onAttach gets a non-null context;
     * onActivityCreated reads it, and an unassigned lateinit throws there.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory
    lateinit var viewModel: CandidatesViewModel

    private lateinit var candidateAdapter: CandidatesAdapter

    /**
     * Both observers are created lazily and reused, so retries observe with the same instance
     * instead of adding a new one each time.
     */
    private var candidateObserver : Observer<LiveDataValueWrapper<List<Team>>>? = null
    private var assignCandidateObserver : Observer<LiveDataValueWrapper<Player>>? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity?.setDisplayHomeAsUp(true)
        // Each service gets its own ConnectivityInterceprorImpl built from the same context.
        context?.let { context ->
            val configService =
                ApplicationConfigApiService(
                    ConnectivityInterceprorImpl(
                        context
                    )
                )
            val configDataSource =
                ApplicationConfigDataSourceImpl(
                    configService
                )

            val gamificationService =
                GamificationApiService(
                    ConnectivityInterceprorImpl(
                        context
                    )
                )
            val gamificationDataSource =
                GamificationDataSourceImpl(
                    gamificationService
                )
            gamificationRepository =
                    CandidatesViewModelFactory(
                        ApplicationConfigRepositoryImpl(
                            configDataSource
                        ), GamificationRepositoryImpl(
                            gamificationDataSource
                        )
                    )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders keyed to this fragment returns the same CandidatesViewModel for later
        // calls while the fragment's store lives, so the factory only builds it the first time.
        viewModel =
                ViewModelProviders.of(
                    this,
                    gamificationRepository
                )
                    .get(CandidatesViewModel::class.java)
    }

    override fun onDestroyView() {
        // The profile is read again here because doOnAssignSuccess may have saved a new one since
        // userCandidate was captured; the toast appears only if there is still no team name.
        val person = Account.getAccountSettings().getGamificationProfile()?.team
        if (person?.name == null) {
            ToastBuilder()
                .setCustomView(
                    activity,
                    R.layout.item_toast
                )
                .setMessage(Sydalio.getString(R.string.leaderboard_select_candidate_general_team_hint, ""))
                .setDuration(Toast.LENGTH_LONG)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
        }
        // Undoes the up-navigation turned on in onAttach.
        activity?.setDisplayHomeAsUp(false)
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        setTitle(Sydalio.getString(R.string.leaderboard_home_my_candidate_title_hint, ""))
    }

    override fun initializeViews() {
        // The retry button hides the empty view and repeats the same load.
        tryAgainBtn?.setOnClickListener {
            emptyView?.visibility = View.GONE
            bindCandidates()
        }
        // The adapter must exist before bindCandidates, since the success path writes into
        // candidateAdapter.
        setupRecyclerView()
        bindCandidates()
    }

    private fun setupRecyclerView() {
        candidateRecycler?.layoutManager = LinearLayoutManager(context)
        // The watcher reads candidateAdapter lazily, so assigning it a few lines later is enough
        // as long as no text change fires before then.
        searchView?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                candidateAdapter.filter.filter(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        candidateAdapter =
                CandidatesAdapter(activity!!, userCandidate?.name, this)
        candidateRecycler?.adapter = candidateAdapter
    }

    fun bindCandidates() {
        // The progress bar is shown and search is disabled until doOnCandidateRetrieveSuccess
        // turns them back.
        launch {
            progressBar?.visibility = View.VISIBLE
            searchView?.isEnabled = false
            // The deferred is awaited for the LiveData, which is then observed with this fragment
            // as lifecycle owner.
            viewModel.getExistingCandidates()
                .await()
                .observe(this@UserCandidateFragment, getCandidatesObserver())
        }
    }


    private fun getCandidatesObserver(): Observer<LiveDataValueWrapper<List<Team>>> {
        if (candidateObserver == null) {
            candidateObserver = object : Observer<LiveDataValueWrapper<List<Team>>> {
                override fun onChanged(liveData: LiveDataValueWrapper<List<Team>>?) {
                    // A null wrapper is ignored; a failure passes bindCandidates so doOnError can
                    // retry the load.
                    if (liveData != null && liveData.isSuccessful) {
                        doOnCandidateRetrieveSuccess(liveData)
                    } else if (liveData != null && !liveData.isSuccessful) {
                        doOnError(
                            liveData.localizrMessage,
                            liveData.code,
                            ::bindCandidates
                        )
                    }
                }
            }
        }
        return candidateObserver!!
    }

    private fun doOnCandidateRetrieveSuccess(
        candidates: LiveDataValueWrapper<List<Team>>
    ) {
        // itemCount is checked after the new values are added, so the empty state depends on what
        // the adapter holds, not only on this response.
        candidateAdapter.addCollecton(candidates.value)
        progressBar?.visibility = View.GONE
        searchView?.isEnabled = true


        // An empty list shows the empty view with its retry button and hides the search field.
        if (candidateAdapter.itemCount == 0) {
            emptyView?.visibility = View.VISIBLE
            searchViewContainer?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            searchViewContainer?.visibility = View.VISIBLE
        }
    }

    fun assignCandidate() {
        // The selection is read before the coroutine starts; with nothing selected, a null id is
        // put in the bundle.
        val candidate = candidateAdapter.getSelectedItem()
        launch {
            progressBar?.visibility = View.VISIBLE
            searchView?.isEnabled = false
            val bundle = Bundle()
            bundle.putString(Team.TAG, candidate?.id)
            viewModel.assignCandidate(bundle)
                .await()
                .observe(this@UserCandidateFragment, getAssignCandidateObserver())
        }
    }

    private fun getAssignCandidateObserver(): Observer<LiveDataValueWrapper<Player>> {
        if (assignCandidateObserver == null) {
            assignCandidateObserver = object : Observer<LiveDataValueWrapper<Player>> {
                override fun onChanged(liveData: LiveDataValueWrapper<Player>?) {
                    if (liveData != null && liveData.isSuccessful) {
                        doOnAssignSuccess(liveData.value)
                    } else if (liveData != null && !liveData.isSuccessful) {
                        // The retry reruns assignCandidate, which reads the adapter's selection
                        // again at that time.
                        doOnError(
                            liveData.localizrMessage,
                            liveData.code,
                            ::assignCandidate
                        )
                    }
                }
            }
        }
        return assignCandidateObserver!!
    }

    private fun doOnError(
        localizrMessage: String = "",
        errCode: Int = -1,
        onSuccess: () -> Unit
    ) {
        val account = Account.getAccountSettings()
        val refresTime = account.getGamificationTokenRefreshTime()
        // With the default errCode of -1 nothing happens, and the progress bar stays visible.
        if (errCode != -1) {
            // Only a 400 with a stored refresh time above 60000 takes the reload path: 400 with
            // 120000 reloads and retries, while 400 with 30000 or any 500 goes to the else branch.
            if (errCode == 400 && refresTime > 60000) {
                // Reload the gamification settings, then retry the failed request
                launch {
                    val settings = viewModel.getGamificationSettings()
                        .await()
                    // Whatever value arrives, success or failure, the refresh time is saved and
                    // the failed request is retried once.
                    settings.observe(this@UserCandidateFragment, object :
                            Observer<LiveDataValueWrapper<GamificationSettings>> {
                                override fun onChanged(liveData: LiveDataValueWrapper<GamificationSettings>?) {
                                    val account = Account.getAccountSettings()
                                    account.saveGamificationTokenRefreshTime()
                                    onSuccess.invoke()
                                    // Removing every observer of this fragment from the settings
                                    // LiveData keeps later emissions from retrying again.
                                    settings.removeObservers(this@UserCandidateFragment)
                                }
                            })
                }
            } else {
                // The empty view appears only if no items are loaded, so a list from an earlier
                // load stays visible.
                if (candidateAdapter.itemCount == 0) {
                    emptyView?.visibility = View.VISIBLE
                    searchViewContainer?.visibility = View.GONE
                }
                progressBar?.visibility = View.GONE
            }
        }
    }

    private fun doOnAssignSuccess(it: Player?) {
        // When the fragment isn't added, the result is dropped entirely: the profile isn't
        // saved, no result is delivered and no dialog is shown.
        if (!isAdded){
            return
        }
        val data = Bundle()
        progressBar?.visibility = View.GONE
        // A null player is not saved, but the result is still delivered and the dialog still
        // shown.
        if (null != it){
            Account.getAccountSettings().saveGamificationProfile(it)
        }
        // The adapter's current selection is sent to GamificationMainFragment, not the Player that
        // came back from the server.
        data.putParcelable(Team.TAG, candidateAdapter.getSelectedItem())
        // The result is addressed by the canonical name of GamificationMainFragment.
        activity?.deliverResult(GamificationMainFragment::class.java.canonicalName,
            data
        )
        showSuccessfulDialog()
    }

    private fun showSuccessfulDialog() {
        // context!! throws if the fragment has lost its context before the dialog is built.
        AlertDialog.Builder(context!!)
            .setMessage(Sydalio.getString(R.string.leaderboard_select_candidate_select_success, ""))
            .setPositiveButton(R.string.button_ok
            ) { _, _ ->
                activity?.onBackPressed()
            }
            .create()
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.done_menu, menu)
        Sydalio.localizeMenu(inflater, R.menu.done_menu, menu)
        val menuItem = menu.findItem(R.id.done_item)
        // The done item starts hidden each time the menu is built; onPrepareOptionsMenu decides
        // whether to reveal it.
        menuItem.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The done item is handled, but the return value still comes from super.
        if (item!!.itemId == R.id.done_item) {
            showAssignDialog()
        }
        return super.onOptionsItemSelected(item)

    }

    private fun showAssignDialog() {
        context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(
                    Sydalio.getString(R.string.leaderboard_select_candidate_confirmation_text, "")
                )
                .setMessage(Sydalio.getString(R.string.leaderboard_select_candidate_confirmation_description, ""))
                .setPositiveButton(R.string.button_ok
                ) { _, _ ->
                    assignCandidate()
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val menuItem = menu.findItem(R.id.done_item)
        // With items loaded, selection "A" and userCandidate "B" show the item; equal names leave
        // it as is. Kotlin's nullable equals treats null as different from a non-null name, so
        // with no selection and a named userCandidate the item is shown.
        if (candidateAdapter.itemCount > 0) {
            val selectedName = candidateAdapter.getSelectedItem()?.name
            if (!selectedName.equals(userCandidate?.name)){
                menuItem.isVisible = true
            }
        } else {
            menuItem.isVisible = false
        }
    }

    override fun onCandidateClick(
        positionItem: Int
    ) {
        // positionItem is not used; invalidating the menu makes onPrepareOptionsMenu run again
        // with the new selection.
        activity?.invalidateOptionsMenu()
    }
}
