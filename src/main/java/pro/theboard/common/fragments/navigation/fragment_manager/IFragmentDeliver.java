package pro.theboard.common.fragments.navigation.fragment_manager;

import android.os.Bundle;

/**
 * Fragment deliver interface for communication between several fragments.
 */
public interface IFragmentDeliver {

    /**
     * Receive result bundle from another fragment.
     *
     * @param bundle - result bundle.
     */
    void receiveResult(Bundle bundle);
}
