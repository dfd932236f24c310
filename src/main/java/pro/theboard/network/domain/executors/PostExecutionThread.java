/*
 * Abstraction for the rx Scheduler on which use case results are observed.
 */
package pro.theboard.network.domain.executors;

import rx.Scheduler;

public interface PostExecutionThread {
    Scheduler getScheduler();
}
