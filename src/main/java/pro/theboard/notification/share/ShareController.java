/*
 * Declares how share and push extras are collected, queried, cleared and delivered.
 */
package pro.theboard.notification.share;

import android.os.Bundle;

public interface ShareController {

    void checkAvailableSharedMessage(Bundle mLocalStore);
    boolean hasSharedMessage(String key);
    void clear();
    void deliverShareMessages();

}
