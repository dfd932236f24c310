/*
 * Base for interactors. A subclass builds an Observable from an integer type code and a Bundle,
 * and execute subscribes to it with work on the JobExecutor pool and delivery on the Android main
 * thread. Only the latest subscription is stored. A second execute overwrites it, leaving the
 * earlier one active and beyond the reach of unsubscribe.
 */
package pro.theboard.network.domain.interactors;

import android.os.Bundle;

import pro.theboard.network.domain.executors.DefaultExecutor;
import pro.theboard.network.domain.executors.DefaultPostExecutionSubscriber;
import pro.theboard.network.domain.executors.PostExecutionThread;
import pro.theboard.network.domain.executors.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public abstract class UseCase {

    /**
     * Type codes shared by all interactors, and each subclass switch handles only its own subset.
     * The values are not contiguous, so a new code must differ from every listed one or two cases
     * become indistinguishable.
     */
    public static final int FORGOT_PASSWORD = 0;
    public static final int REGISTER_DEVICE = 1;
    public static final int SEND_REPORT = 4;
    public static final int GET_FEEDBACK_LIST = 5;
    public static final int JOIN_FEEDBACK = 6;
    public static final int GET_RSS_FEED = 7;
    public static final int GET_GEO_REPORTS = 8;
    public static final int GET_GEO_REPORTS_FAVOURITE = 129;
    public static final int GET_GEO_REPORTS_STORED = 130;
    public static final int GEO_REPORTS_REQUEST = 131;
    public static final int GEO_REPORTS_FAVOURITE = 132;
    public static final int GEO_REPORTS_OWN = 134;
    public static final int GEO_REPORTS_CLEAR_FAVOURITE = 133;
    public static final int GET_CATEGORY_LIST = 82;
    public static final int UPLOAD_IMAGE = 83;
    public static final int GET_COMMENTS = 84;
    public static final int ADD_COMMENTS = 85;
    public static final int GET_SINGLE_FEEDBACK = 86;
    public static final int ADD_FEEDBACK = 81;
    public static final int UPDATE_LOCATION = 34;
    public static final int RECEIVE_PROMO_CARDS = 3;
    public static final int RECEIVE_CARDS = 49;
    public static final int MARC_CARD_AS_VIEWED = 51;
    public static final int RECEIVE_CARDS_RESULT = 785;
    public static final int SIGN_UP = 18;
    public static final int SIGN_IN = 19;
    public static final int SIGN_OUT = 20;
    public static final int INITIAL_SETTINGS = 21;
    public static final int GAMIFICATION_SETTINGS = 22;
    public static final int SEND_ANSWER = 50;
    public static final int RECEIVE_SINGLE_CARD = 53;
    public static final int UNJOIN_FEEDBACK = 97;
    public static final int ANONIM_AUTH = 17;
    public static final int DELETE_CARD = 52;

    public static final int GET_INTERESTS = 323;
    public static final int GET_RSS_ITEM = 113;
    public static final int GET_FAVOURITE_RSS_FEED = 114;
    public static final int ADD_RSS_TO_FAVOURITE = 115;
    public static final int RSS_CLEAR = 116;

    public static final int VIEW_PROFILE = 321;
    public static final int UPDATE_PROFILE = 322;

    /**
     * Starts as Subscriptions.empty(), so an unsubscribe before any execute checks a real object
     * instead of null.
     */
    private Subscription subscription = Subscriptions.empty();

    private ThreadExecutor executionThread;
    private PostExecutionThread postExecutionThread;


    protected UseCase() {
        // Each use case gets its own DefaultExecutor, but all of them submit to the same
        // JobExecutor singleton.
        this.executionThread = new DefaultExecutor();
        this.postExecutionThread = new DefaultPostExecutionSubscriber();
    }

    protected abstract Observable buildUseCaseObservable(int useCaseType, Bundle arguments);

    /**
     * Executes the current use case.
     *
     * @param UseCaseSubscriber a {@link rx.Subscriber} which will be listening to the observable built
     *                          by {@link #buildUseCaseObservable(int, Bundle)} method.
     */
    @SuppressWarnings("unchecked")
    public void execute(int useCaseType, Bundle arguments, Subscriber UseCaseSubscriber) {
        // subscribeOn moves the upstream work onto the executor-backed scheduler, and observeOn
        // then delivers onNext, onError and onCompleted on the main thread. For example,
        // GET_GEO_REPORTS builds the repository Observable, runs it on a pool thread, and the
        // subscriber gets the list on the UI thread.
        this.subscription = this.buildUseCaseObservable(useCaseType, arguments)
                .subscribeOn(Schedulers.from(executionThread))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UseCaseSubscriber);
    }

    /**
     * Unsubscribes from current {@link rx.Subscription}.
     */
    public void unsubscribe() {
        // The check makes a repeat call, or a call after the stream has finished, do nothing.
        if (!this.subscription.isUnsubscribed()) {
            this.subscription.unsubscribe();
        }
    }
}
