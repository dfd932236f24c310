/*
 * Downloads one image from its URL, crops it to a circle at the selected-marker size, and stores
 * it in the cache queue if one is set. It then sends message 0 to its handler. setImageCashQueue
 * must be called before run for the bitmap to be cached. The PNG bytes are only checked for null,
 * so a failed download sends no message.
 */
package pro.theboard.common.fragments.feedback.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.lapioworks.cards.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pro.theboard.BoardApp;
import pro.theboard.utils.GraphicUtil;

public class RunnableClusterImage implements Runnable {

    /**
     * Handler of this task only; each task signals its own handler.
     */
    private Handler handler;

    /**
     * Optional; when null, put skips caching.
     */
    private ImageCashQueue cashQueue;
    private final String source;

    public RunnableClusterImage(String source, Handler handler) {
        this.source = source;
        // The handler passed in is used by this task only.
        this.handler = handler;
    }

    public void setImageCashQueue(ImageCashQueue cashQueue) {
        this.cashQueue = cashQueue;
    }

    @Override
    public void run() {
        byte[] data = null;
        try {
            URL url = new URL(source);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(input);
            bitmap = GraphicUtil.transformBitmapToCircle(
                    bitmap,
                    (int)BoardApp.Companion.getContext().getResources().getDimension(R.dimen.feed_selected_marker_size)
            );
            // The circular bitmap is cached before it is compressed, keyed by the same URL it was
            // downloaded from.
            put(source, bitmap);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            data = baos.toByteArray();

            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            notifyUploadFinish(data);
        }
    }

    private void notifyUploadFinish(byte[] data) {
        if(data != null && handler != null) {
            // Only one message is sent, because the handler is cleared right after.
            handler.sendEmptyMessage(0);
            handler = null;
        }
    }

    private void put(String source, Bitmap bitmap){
        if(cashQueue != null) {
            cashQueue.put(source, bitmap);
        }
    }
}
