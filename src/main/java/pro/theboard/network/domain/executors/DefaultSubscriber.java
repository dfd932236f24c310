/*
 * Base rx subscriber that ignores completion, logs errors through Timber and logs the class of
 * each emitted item at debug level.
 */
package pro.theboard.network.domain.executors;

import rx.Subscriber;

import timber.log.Timber;

public class DefaultSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Timber.e(e, e.getMessage());
    }

    @Override
    public void onNext(T o) {
        Timber.d("Done! " + o.getClass());
    }
}
