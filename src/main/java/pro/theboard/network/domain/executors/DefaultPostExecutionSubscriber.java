/*
 * Supplies the Android main thread scheduler, so work observed through it reaches subscribers on
 * the UI thread.
 */
package pro.theboard.network.domain.executors;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public class DefaultPostExecutionSubscriber implements PostExecutionThread {

    @Override public Scheduler getScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
