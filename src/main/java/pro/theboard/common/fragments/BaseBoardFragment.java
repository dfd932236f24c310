/*
 * Base fragment with helpers that act on the host activity. It shows and hides the action bar
 * through IActionBarNavigation, sets the title while remembering the previous custom-view title,
 * and debounces clicks. Its keyboard listener hides or restores the bottom navigation bar and
 * adjusts the root view's bottom margin. Each helper checks the activity's type first, so hosts
 * without those interfaces are left untouched.
 */
package pro.theboard.common.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import pro.theboard.common.fragments.cards.IActionBarNavigation;
import pro.theboard.common.fragments.navigation.BottomNavigationBarListener;
import pro.theboard.utils.KeyboardUtil;

/**
 * Extends Fragment. Provides field of the toolbar title and getSydaLioString method
 */
@Deprecated
public class BaseBoardFragment extends Fragment {

    /**
     * Stays null until setTitle runs on an AppCompatActivity; after that it holds the previous
     * title text, or "" if none could be found.
     */
    private String storedBarTitle = null;
    /**
     * The elapsedRealtime of the last accepted click. Starting at 0 lets the first check pass once
     * the device has been up for more than 700 ms.
     */
    private long mLastClickTime = 0;

    /** The fragment's view; only while it has one. */
    public View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected final String getSydaLioString(int stringResource) {
        return Sydalio.getString(stringResource, "");
    }

    protected final String getSydaLioString(String key) {
        return Sydalio.getString(key, "");
    }

    protected final void showActionBar() {
        // instanceof is false for a null activity, so a detached fragment does nothing here.
        if (getActivity() instanceof IActionBarNavigation) {
            final boolean isActionBarVisibile = ((IActionBarNavigation) getActivity()).isActionBarVisible();
            if (!isActionBarVisibile) {
                ((IActionBarNavigation) getActivity()).showActionBar();
            }
        }
    }

    protected final void setTitle(String title) {
        // The current title is captured before it is replaced, so subclasses can restore it
        // through getStoredBarTitle.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            final ViewGroup customView = (ViewGroup) ((AppCompatActivity) getActivity())
                    .getSupportActionBar()
                    .getCustomView();

            if (customView != null) {
                final TextView activityTitle = customView.findViewById(R.id.activityTitle);
                if (activityTitle != null) {
                    storedBarTitle = activityTitle.getText().toString();
                } else {
                    storedBarTitle = "";
                }
            } else {
                storedBarTitle = "";
            }

            getActivity().setTitle(title);
        }
    }

    protected final String getStoredBarTitle() {
        return storedBarTitle;
    }

    protected final void hideActionBar() {
        if (getActivity() instanceof IActionBarNavigation) {
            final boolean isActionBarVisibile = ((IActionBarNavigation) getActivity()).isActionBarVisible();
            if (isActionBarVisibile) {
                ((IActionBarNavigation) getActivity()).hideActionBar();
            }
        }
    }

    /**
     * Returns true to block the click. For example, with clicks at 10 000 and 10 500 ms, the
     * second is blocked and the stored time stays 10 000. A click at 10 800 is then accepted.
     * Blocked clicks never extend the window.
     */
    protected boolean hasClickTimeRestriction() {
        final long currentTime = SystemClock.elapsedRealtime();

        //less than 700ms since the last click - block clicks!!!
        if (currentTime - mLastClickTime < 700) {
            return true;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        return false;
    }

    /**
     * Provides business logic common for all fragments
     * when soft keyboard is opening or closing.
     *
     * @return listener of keyboard events
     */
    protected KeyboardUtil.KeyboardHelper.SoftKeyboardStateListener getKeyboardListener() {
        // A new listener is built on each call, and the reported keyboard height is ignored.
        return new KeyboardUtil.KeyboardHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(final int keyboardHeight) {
                if (isNavigationBarListenerPresent()) {
                    BaseBoardFragment.this.onSoftKeyboardOpened();
                }
            }

            @Override
            public void onSoftKeyboardClosed() {
                if (isNavigationBarListenerPresent()) {
                    BaseBoardFragment.this.onSoftKeyboardClosed();
                }
            }

            // Checked on each event, so the casts in onSoftKeyboardOpened and onSoftKeyboardClosed
            // are reached only for a matching host.
            private boolean isNavigationBarListenerPresent() {
                return getActivity() instanceof BottomNavigationBarListener;
            }
        };
    }

    /**
     * Similar to the listener interface above, when keyboard is opened.
     *
     */
    protected void onSoftKeyboardOpened() {
        // isAdded guards the later getActivity and getResources calls; the margin drops to 0
        // because the bar is being hidden.
        if (isAdded()) {
            updateBottomMargin(0);
            ((BottomNavigationBarListener) getActivity()).setBottomBarVisibility(View.INVISIBLE);
        }
    }

    /**
     * Similar to the listener interface above, when keyboard is closed.
     *
     */
    protected void onSoftKeyboardClosed() {
        if (isAdded()) {
            // The margin is set back to the bar's height so the content does not sit under the
            // visible bar.
            final int bottomNavBarHeight = (int)
                    getResources().getDimension(R.dimen.bottom_navigation_height);

            updateBottomMargin(bottomNavBarHeight);
            ((BottomNavigationBarListener) getActivity()).setBottomBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bottom margin of the fragment's root view.
     *
     * @param bottomMargin the space to leave on the bottom.
     */
    private void updateBottomMargin(final int bottomMargin) {
        final ViewGroup root = (ViewGroup) getView();
        if (root != null && root.getLayoutParams() != null) {
            // The root's layout params are cast to FrameLayout.LayoutParams, so the root must be
            // placed inside a FrameLayout.
            final FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) root.getLayoutParams();
            params.setMargins(0, 0, 0, bottomMargin);
            // Changing the params object in place does not trigger a layout pass by itself, so one
            // is requested explicitly.
            root.requestLayout();
        }
    }

}
