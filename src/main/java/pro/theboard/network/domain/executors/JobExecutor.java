/*
 * Process-wide thread pool for background work, created lazily by a synchronized getInstance, so
 * every caller shares one pool. Tasks wait in an unbounded LinkedBlockingQueue, which clearQueue
 * can empty and getQueueSize can inspect. Threads come from a factory that numbers them in
 * creation order.
 */
package pro.theboard.network.domain.executors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JobExecutor implements ThreadExecutor {

    private static JobExecutor INSTANCE;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private final int INITIAL_POOL_SIZE = 1;
    private final int MAX_POOL_SIZE;

    private final ThreadPoolExecutor threadPoolExecutor;
    private final ThreadFactory threadFactory = new JobThreadFactory();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    private JobExecutor() {
        this.MAX_POOL_SIZE = calculateCoreCount();
        // The core size is 1 and the maximum is the processor count. ThreadPoolExecutor adds
        // threads beyond the core only when the queue refuses a task, and an unbounded
        // LinkedBlockingQueue always accepts one. So tasks run one at a time on a single thread.
        threadPoolExecutor = new ThreadPoolExecutor(INITIAL_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, workQueue, threadFactory);
    }

    public static synchronized JobExecutor getInstance(){
        if(INSTANCE == null){
            INSTANCE = new JobExecutor();
        }
        return INSTANCE;
    }

    private int calculateCoreCount(){
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Drops only the tasks still waiting in the queue; tasks already running keep going.
     */
    public void clearQueue(){
        workQueue.clear();
    }

    public int getQueueSize(){
        return workQueue.size();
    }

    @Override public void execute(Runnable runnable) {
        if (runnable == null) {
            // Rejects null up front with an IllegalArgumentException before it reaches the pool.
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        this.threadPoolExecutor.execute(runnable);
    }

    private static class JobThreadFactory implements ThreadFactory {
        private static final String THREAD_NAME = "android_";

        private int counter = 0;

        @Override public Thread newThread(Runnable runnable) {
            // Names come out as android_0, android_1 and so on, in creation order.
            return new Thread(runnable, THREAD_NAME+counter++);
        }
    }
}
