/*
 * Hosts a two-tab feedback screen with a list and a map; subclasses put the content fragments into
 * R.id.feedbackContentContainer through attachListFragment and attachMapFragment. The stored tab
 * index decides which of them restoreFeedFragment attaches when the view is created or the
 * fragment is shown again. Tab clicks are forwarded to onListTabSelected or onMapTabSelected.
 * Attached fragments that implement FeedbackObserver are kept in activeFragments and receive the
 * shared feedbacks list and totalCount. A connectivity broadcast subscription, opened in onCreate
 * and disposed in onDestroy, tracks network state.
 */
package pro.theboard.common.fragments.feedback;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.lapioworks.cards.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;

import pro.theboard.common.fragments.BaseBoardFragment;
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener;
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver;
import pro.theboard.network.presenters.views.BaseLoadDataView;
import pro.theboard.utils.NetworkUtil;
import pro.theboard.utils.ToastBuilder;

/**
 * F is the feedback item type shared by the feedbacks list and the FeedbackObserver callbacks.
 */
public abstract class AbstractMainFeedbackFragment<F> extends BaseBoardFragment implements IFragmentDeliver, onFeedbackSelectListener, IFeedbackDataObservable {

    public static final String TAG = "feedbacks_main_fragment";

    private static final String ACTIVE_TAB = "feedbacks_main_fragment_selected_tab";


    /**
     * Both indices follow the order in which configureTabs adds the tabs: list first, then map.
     */
    protected static final int LIST_TAB = 0;
    protected static final int MAP_TAB = 1;

    protected final int NO_VALUE = -1;

    /**
     * Holds the most recently attached fragment that implements OnSaveInstanceStateListener; it is
     * cleared whenever the feed fragments are removed.
     */
    private OnSaveInstanceStateListener activeStateListener;

    private Disposable mNetworkSubscription;

    private int selectedTab = LIST_TAB;

    /**
     * Created in onCreate, so it is null before then; every entry is a Fragment, because
     * addAvailableObservers only accepts fragments.
     */
    private List<FeedbackObserver> activeFragments;


    /**
     * Starts true, so a first "available" event is not taken as a reconnection.
     */
    private boolean isNetworkAvailble = true;

    /**
     * Subclasses fill these, and deliverFeedbacksToActiveFragment hands the same list reference to
     * every observer.
     */
    protected List<F> feedbacks;
    protected int totalCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host to be an AppCompatActivity; the bar is shown if it exists but
        // is hidden.
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null && !((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()){
            showActionBar();
        }
        subscribeToNetwork();
        activeFragments = new LinkedList<>();
        feedbacks = new LinkedList<>();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_report_incident, container, false);
        configureTabs(root);
        return root;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content is attached only after the view exists, because its container belongs to this
        // fragment's layout.
        restoreFeedFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding on the map tab detaches all feed fragments, while list-tab content stays
        // attached. Showing again resets the action bar and the menu, re-selects the stored tab
        // and attaches the content for that tab.
        if (hidden) {
            if (selectedTab == MAP_TAB){
                this.removeAllFeedFragment();
            }
        } else {
            if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
                    showActionBar();
                }
            }
            getActivity().invalidateOptionsMenu();
            selectTabById(selectedTab);
            restoreFeedFragment();
        }
    }

    protected void selectTabById(int tabPosition){
        // Does nothing when there is no view; a position with no tab is ignored because getTabAt
        // returns null.
        if (getView() == null) {
            return;
        }
        TabLayout tabLayout = getView().findViewById(R.id.tabs);
        if (tabLayout.getTabAt(tabPosition) != null) {
            tabLayout.getTabAt(tabPosition).select();
        }
    }

    private void removeAllFeedFragment(){
        // Removes each observer fragment with a commit that tolerates state loss, then forgets
        // them all.
        this.activeStateListener = null;
        for (FeedbackObserver activeFragment : activeFragments) {
            removeFragment((Fragment)activeFragment);
        }
        activeFragments.clear();
    }

    protected void deliverFeedbacksToActiveFragment(){
        // Pushes the current feedbacks and totalCount to each attached observer.
        for (FeedbackObserver feedbackObserverFragment : activeFragments){
            feedbackObserverFragment.deliverFeedIncidents(feedbacks, totalCount);
        }
    }

    private void restoreFeedFragment() {
        if (selectedTab == MAP_TAB) {
            attachMapFragment();
        } else {
            attachListFragment();
        }
    }
    protected void updateActiveFragmentInstance(Fragment fragmentToAttach){
        // Only updates activeStateListener; unlike attachFragment, it neither registers an
        // observer nor adds the fragment.
        if (fragmentToAttach instanceof OnSaveInstanceStateListener)
            activeStateListener = (OnSaveInstanceStateListener) fragmentToAttach;

    }

    protected abstract void attachListFragment();

    protected abstract void attachMapFragment();

    private void configureTabs(View root){
        TabLayout tabLayout = root.findViewById(R.id.tabs);
        TabLayout.Tab listTab = tabLayout.newTab();
        listTab.setText(getListTabTitle());
        tabLayout.addTab(listTab);

        TabLayout.Tab mapTab = tabLayout.newTab();
        mapTab.setText(getMapTabTitle());
        tabLayout.addTab(mapTab);

        // The listener is added after both tabs exist, so the automatic selection of the first
        // added tab never reaches it.
        tabLayout.addOnTabSelectedListener(getOnTabSelectedListener());

    }


    protected abstract String getListTabTitle();

    protected abstract String getMapTabTitle();

    private TabLayout.OnTabSelectedListener getOnTabSelectedListener() {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // The index is stored before dispatch, so handlers and later restoreFeedFragment
                // calls see the new tab.
                selectedTab = position;

                switch (position) {
                    case MAP_TAB:
                        onMapTabSelected();
                        break;

                    case LIST_TAB:
                        onListTabSelected();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
    }



    @Override
    public void onDestroy() {
        // Ends the broadcast subscription so that no events reach handleNetwork after the fragment
        // is destroyed.
        if (mNetworkSubscription != null && !mNetworkSubscription.isDisposed()){
            mNetworkSubscription.dispose();
        }
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        this.activeStateListener = null;
        // Feed fragments live in this view's container, so they are removed with it; onViewCreated
        // attaches them again.
        removeAllFeedFragment();
        super.onDestroyView();
    }

    protected void subscribeToNetwork() {
        // Each connectivity broadcast is mapped to a fresh availability check and passed to
        // handleNetwork.
        mNetworkSubscription = listenToNetwork(getActivity())
                .subscribe(this::handleNetwork, e -> {
                });

    }

    protected void handleAvailableNetwork(){

    }

    protected void handleNetwork(final Boolean isNetworkAvailable) {
        // True only on a change from false to true. The field is updated first, so
        // handleAvailableNetwork already sees the new value through isNetworkAvailble().
        boolean isAvailableAfterNoConnection = !isNetworkAvailble && isNetworkAvailable;
        isNetworkAvailble = isNetworkAvailable;
        if (isAvailableAfterNoConnection){
           handleAvailableNetwork();
        }
        // The toast appears only while the fragment is visible and resumed, but the options menu
        // is rebuilt on every event.
        if (!isNetworkAvailable && isVisible() && isResumed()) {
            new ToastBuilder().setCustomView(getActivity(), R.layout.item_toast)
                    .setMessage(getSydaLioString(R.string.toast_no_internet_connection))
                    .setDuration(Toast.LENGTH_SHORT)
                    .setImage(R.drawable.ic_error)
                    .build()
                    .show();
        }
        getActivity().invalidateOptionsMenu();
    }

    protected boolean isNetworkAvailble(){
        return isNetworkAvailble;
    }


    private Observable<Boolean> listenToNetwork(Context context) {
        // The intent's contents are ignored; availability is read from NetworkUtil on each
        // broadcast.
        return RxBroadcast.fromBroadcast(context, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                .map(intent -> {
                    return NetworkUtil.isNetworkAvailable(context);
                });
    }

    protected FeedbackObserver getActiveFeedFragment(){
        // For either tab constant, this returns the first observer in activeFragments; it returns
        // null when none is attached.
        Fragment currentFeedFragment = null;
        for (FeedbackObserver activeFragment : activeFragments) {
            if (selectedTab == MAP_TAB) {
                currentFeedFragment = (Fragment) activeFragment;
                return (FeedbackObserver) currentFeedFragment;
            } else if (selectedTab == LIST_TAB){
                currentFeedFragment = (Fragment) activeFragment;
                return (FeedbackObserver) currentFeedFragment;
            }
        }
        return null;
    }


    /*  --------------- NAVIGATION  --------------*/


    protected void attachFragment(Fragment activeFragment, String tag) {
        // The contains check keeps a re-attached fragment from being registered twice, so it gets
        // each delivery once. The fragment is added, not replaced, and is not put on the back
        // stack.
        if (!activeFragments.contains(activeFragment))
            addAvailableObservers(activeFragment);
        if (activeFragment instanceof OnSaveInstanceStateListener)
            activeStateListener = (OnSaveInstanceStateListener) activeFragment;
        addFragment(activeFragment, tag, false);
    }

    protected void addAvailableObservers(Fragment fragment){
        if (fragment instanceof FeedbackObserver)
            activeFragments.add((FeedbackObserver) fragment);
    }


    public void clearFragmentBackStack() {

    }

    public void addFragment(final Fragment fragment, final String tag, final boolean isFirst) {
        // isFirst only decides whether the transaction is pushed on the back stack under tag; the
        // menu is invalidated after commit so it can reflect the new content.
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.feedbackContentContainer, fragment, tag);
        if (isFirst)
            trans.addToBackStack(tag);

        trans.commit();
        getActivity().invalidateOptionsMenu();
    }


    public void replaceFragment(final Fragment fragment, final String tag, final boolean isFirst) {
        // Swaps the container's content with fade animations; unlike addFragment, it does not
        // invalidate the menu.
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.feedbackContentContainer, fragment, tag);

        if (isFirst)
            trans.addToBackStack(tag);

        trans.commit();
    }


    public void removeFragment(final Fragment fragment) {
        // Skips when the activity's fragment manager is destroyed or the fragment is null.
        // commitAllowingStateLoss lets removal run from onDestroyView or onHiddenChanged after the
        // state has been saved.
        if (!getActivity().getSupportFragmentManager().isDestroyed() && fragment !=null){
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }


    public void showFragment(Fragment fragment){
        getActivity().getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }


    public void hideFragment(Fragment fragment){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // A null fragment is ignored rather than passed to the transaction.
        if (fragment != null)
            fragmentManager.beginTransaction().hide(fragment).commit();
    }


    public Fragment findFragmentByTag(String tag) {
        return null;
    }


    public void deliverResult(String tag, Bundle filters) {
        // Looks the tag up in the activity's fragment manager and passes the filters only to a
        // fragment that implements IFragmentDeliver; a missing fragment is ignored.
        Fragment result = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (result instanceof IFragmentDeliver)
            ((IFragmentDeliver)result).receiveResult(filters);
    }


    /**
     * Contract for list and map content: deliverFeedIncidents takes the whole list with its total
     * count, and deliverFeedback takes a single item.
     */
    public interface FeedbackObserver<F> extends BaseLoadDataView {

        void deliverFeedback(F feedback);

        void deliverFeedIncidents(List<F> feedbacks, int totalCount);

    }

}
