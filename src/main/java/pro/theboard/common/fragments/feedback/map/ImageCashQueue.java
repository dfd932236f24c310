/*
 * Defines a bitmap store keyed by image URL, with a size query.
 */
package pro.theboard.common.fragments.feedback.map;

import android.graphics.Bitmap;

public interface ImageCashQueue {

    void put(String url, Bitmap bitmap);

    Bitmap get(String url);

    int getCacheSize();
}
