/*
 * Subtype of Executor that adds no methods of its own.
 */
package pro.theboard.network.domain.executors;

import java.util.concurrent.Executor;

public interface ThreadExecutor extends Executor {
}
