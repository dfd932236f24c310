/*
 * Keeps downloaded bitmaps in an LRU cache keyed by URL and sized in kilobytes, and runs download
 * tasks on the shared JobExecutor. Callers pass RunnableClusterImage tasks to uploadImageSource,
 * and those tasks fill the cache through put. After finalizeData the cache is gone, so put does
 * nothing and get returns null.
 */
package pro.theboard.common.fragments.feedback.map;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import pro.theboard.network.domain.executors.JobExecutor;

public class MapImageCash implements ImageCashQueue {

    private LruCache<String, Bitmap> cache;
    private JobExecutor jobExecutor;

    public MapImageCash() {
        // The heap limit is converted to kilobytes, and an eighth of it becomes the cache budget.
        // For example, a 256 MB heap gives 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        jobExecutor = JobExecutor.getInstance();
    }

    /**
     * The size is in kilobytes, matching sizeOf.
     */
    public MapImageCash(int size) {
        cache = new LruCache<String, Bitmap>(size){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        jobExecutor = JobExecutor.getInstance();
    }

    public void finalizeData() {
        jobExecutor.clearQueue();
        if(cache != null) {
            cache.evictAll();
            cache = null;
        }
    }

    public void clearTasks() {
        jobExecutor.clearQueue();
    }

    @Override
    public int getCacheSize(){
        return cache.size();
    }

    @Override
    public void put(String url, Bitmap bitmap) {
        // An existing entry for the same URL is kept rather than replaced.
        if(cache != null && cache.get(url) == null) {
            cache.put(url, bitmap);
        }
    }

    @Override
    public Bitmap get(String url) {
        if(cache != null && !TextUtils.isEmpty(url)) {
            return cache.get(url);
        }
        return null;
    }

    public void uploadImageSource(RunnableClusterImage task) {
        jobExecutor.execute(task);
    }


}
