package pro.theboard.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard and tells whether it opens or closes.
 */
public class KeyboardUtil {

    /**
     * Hides the keyboard shown for the view's window; without a view, for the focused view of an
     * activity context. Does nothing without a context or a window.
     */
    public static void hideKeyBoard(View view, Context context) {
        if (context == null) {
            return;
        }
        IBinder windowToken = null;
        if (view != null) {
            windowToken = view.getWindowToken();
        }
        // The focused view is used only when the given view has no window token, for example
        // because it is detached.
        if (windowToken == null && context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
            windowToken = ((Activity) context).getCurrentFocus().getWindowToken();
        }
        if (windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Watches the visible height of a root view: when the window shrinks by more than 100 dp the
     * keyboard counts as opened, when it grows back the keyboard counts as closed.
     */
    public static class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

        private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

        public interface SoftKeyboardStateListener {
            void onSoftKeyboardOpened(int keyboardHeightInPx);

            void onSoftKeyboardClosed();
        }

        private final View rootView;
        private final int minKeyboardHeight;
        private SoftKeyboardStateListener listener;
        private boolean isSoftKeyboardOpened;

        public KeyboardHelper(Context context, View rootView) {
            this.rootView = rootView;
            Context source = context != null ? context : rootView.getContext();
            // With 100 dp at xhdpi (2 px per dp), the threshold is 200 px.
            this.minKeyboardHeight = Math.round(KEYBOARD_MIN_HEIGHT_DP * source.getResources().getDisplayMetrics().density);
            // The helper registers itself on construction and listens until
            // forceSoftKeyboardClosed removes it.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        /**
         * Sets the one listener told about changes; null detaches the current one.
         */
        public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
            this.listener = listener;
        }

        /**
         * Hides the keyboard and stops watching the root view; a listener is told that an open
         * keyboard closed.
         */
        public void forceSoftKeyboardClosed(View view, Context context) {
            hideKeyBoard(view, context);
            // After removal, onGlobalLayout is no longer called, so no further open or close
            // events arrive.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (isSoftKeyboardOpened) {
                isSoftKeyboardOpened = false;
                if (listener != null) {
                    listener.onSoftKeyboardClosed();
                }
            }
        }

        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            // The difference also counts system bars outside the visible frame, so the threshold
            // has to stay above their height.
            int heightDiff = rootView.getRootView().getHeight() - visible.height();
            // Only changes of state are reported; repeated layouts in the same state stay silent.
            if (!isSoftKeyboardOpened && heightDiff > minKeyboardHeight) {
                isSoftKeyboardOpened = true;
                if (listener != null) {
                    listener.onSoftKeyboardOpened(heightDiff);
                }
            } else if (isSoftKeyboardOpened && heightDiff <= minKeyboardHeight) {
                isSoftKeyboardOpened = false;
                if (listener != null) {
                    listener.onSoftKeyboardClosed();
                }
            }
        }
    }
}
