/*
 * Thread executor that hands every runnable to the shared JobExecutor pool.
 */
package pro.theboard.network.domain.executors;

public class DefaultExecutor implements ThreadExecutor {

    @Override
    public void execute(Runnable runnable) {
        JobExecutor.getInstance().execute(runnable);
    }
}
