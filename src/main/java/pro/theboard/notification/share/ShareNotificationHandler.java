/*
 * Copies recognised push and share extras from an incoming Bundle into a private store, then hands
 * that store to a bottom-navigation listener. Call checkAvailableSharedMessage first: it rebuilds
 * the store from the Bundle. deliverShareMessages then picks a fragment tag from the stored keys
 * and posts the listener call 700 ms later. The listener must be registered through
 * addOnNavigationBottomSelectedListener for delivery to do anything.
 */
package pro.theboard.notification.share;

import android.os.Bundle;
import android.os.Handler;

import pro.theboard.common.BottomNavBar;
import pro.theboard.common.cards.CardsPollsFragment;
import pro.theboard.common.events.list.EventListFragment;
import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment;

public class ShareNotificationHandler implements ShareController{

    /**
     * Rebuilt on every check and passed to the listener itself, so the listener sees whatever it
     * holds when the delayed task runs.
     */
    private Bundle localeStore = new Bundle();
    private BottomNavBar.OnNavigationBottomSelectedListener onNavigationItemSelectedListener;

    @Override
    public void checkAvailableSharedMessage(Bundle mLocalStore) {
        // Clearing first means a null input leaves the store empty, so a later delivery finds no
        // tag and does nothing.
        localeStore.clear();
        if(mLocalStore != null) {
            retrieveNotification(mLocalStore);
            retrieveSharedFeedback(mLocalStore);
            retrieveSharedCard(mLocalStore);
        }
    }

    private void retrieveNotification(Bundle mLocalStore){
        // The empty default keeps a missing action from giving null; both card actions store the
        // same key.
        if (mLocalStore.getString("action", "").equals("new_card") ||
                mLocalStore.getString("action", "").equals("new_card_v3")) {
            String objectId = mLocalStore.getString("object_id", "");
            localeStore.putString("card_value_id", objectId);
            localeStore.putBoolean(IS_PUSH, true);
        }

        if(mLocalStore.getString("action", "").equals("new_event")){
            String objectId = mLocalStore.getString("object_id", "");
            localeStore.putString("home_page_evnt", objectId);
            localeStore.putBoolean(IS_PUSH, true);
        }
    }

    public boolean hasSharedMessage(String key){
        return localeStore.containsKey(key);
    }

    private void retrieveSharedCard(Bundle mLocalStore){
        // Runs after retrieveNotification, so a shared card id overwrites a pushed one, and then
        // both IS_PUSH and IS_SHARE are true.
        if(mLocalStore.containsKey("card_value_id")) {
            String cardId = mLocalStore.getString("card_value_id");
            localeStore.putString("card_value_id", cardId);
            localeStore.putBoolean(IS_SHARE, true);
        }
    }

    private void retrieveSharedFeedback(Bundle mLocalStore){
        if(mLocalStore.containsKey("pro.theboard.hyvinka_feedback_shared_id")){
            int feedbackId = mLocalStore.getInt("pro.theboard.hyvinka_feedback_shared_id");
            localeStore.putInt("pro.theboard.hyvinka_feedback_shared_id", feedbackId);
        }
    }

    @Override
    public void clear() {
        localeStore.clear();
    }

    @Override
    public void deliverShareMessages() {
        // Priority is feedback, then card, then event: a store with card_value_id and
        // home_page_evnt routes to CardsPollsFragment.
        final String appFragmentTag = localeStore.containsKey("pro.theboard.hyvinka_feedback_shared_id")? MainPageFeedFragment.class.getCanonicalName() :
                (localeStore.containsKey("card_value_id"))? CardsPollsFragment.class.getCanonicalName() :
                        (localeStore.containsKey("home_page_evnt"))? EventListFragment.class.getCanonicalName() : "";

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // Looper thread.
        Handler handler = new Handler();
        final Runnable deliverSharedFeedbackTask = () -> {
            // The tag is fixed at posting time but the listener and store are read when the task
            // runs; clear() within the delay sends an empty bundle.
            if(onNavigationItemSelectedListener != null && !appFragmentTag.isEmpty())
                onNavigationItemSelectedListener.onNavigationItemSelected(appFragmentTag, localeStore);
        };
        handler.postDelayed(deliverSharedFeedbackTask, 700);
    }

    public void addOnNavigationBottomSelectedListener(BottomNavBar.OnNavigationBottomSelectedListener onNavigationItemSelectedListener){
        this.onNavigationItemSelectedListener = onNavigationItemSelectedListener;
    }

    /**
     * Boolean flag keys marking how the card id arrived.
     */
    public static final String IS_PUSH = "cards_push_action";
    public static final String IS_SHARE = "cards_share_action";
}
