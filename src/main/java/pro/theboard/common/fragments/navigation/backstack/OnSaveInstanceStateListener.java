/*
 * Packs an object's state into a Bundle and restores it from one.
 */
package pro.theboard.common.fragments.navigation.backstack;

import android.os.Bundle;

public interface OnSaveInstanceStateListener {
    Bundle saveInstanceData();
    void restoreInstanceDate(Bundle state);
}
