// Stand-in for TSnackbar (not served here): a message bar with an optional action button, shown at the top of the
// content FrameLayout/CoordinatorLayout above the given view and removed after its duration or on dismiss().
// Its text and button carry the ids snackbar_text / snackbar_action of the app's resources (com.lapioworks.cards.R).
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lapioworks.cards.R;

public final class TSnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;

    public abstract static class Callback {
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;

        public void onDismissed(TSnackbar snackbar, int event) {
        }

        public void onShown(TSnackbar snackbar) {
        }
    }

    private final ViewGroup targetParent;
    private final LinearLayout view;
    private final TextView messageView;
    private final Button actionView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dispatchDismiss(Callback.DISMISS_EVENT_TIMEOUT);
        }
    };
    private int duration;
    private Callback callback;
    private boolean shown;

    private TSnackbar(ViewGroup parent) {
        this.targetParent = parent;
        Context context = parent.getContext();
        int padding = dp(context, 12);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(padding, padding, padding, padding);

        messageView = new TextView(context);
        messageView.setId(R.id.snackbar_text);
        messageView.setTextColor(Color.WHITE);
        view.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionView = new Button(context);
        actionView.setId(R.id.snackbar_action);
        actionView.setBackgroundColor(Color.TRANSPARENT);
        actionView.setVisibility(View.GONE);
        view.addView(actionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        TSnackbar snackbar = new TSnackbar(parent);
        snackbar.messageView.setText(text);
        snackbar.duration = duration;
        return snackbar;
    }

    public TSnackbar setAction(int resId, View.OnClickListener listener) {
        return setAction(view.getContext().getText(resId), listener);
    }

    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dispatchDismiss(Callback.DISMISS_EVENT_ACTION);
                }
            });
        }
        return this;
    }

    public TSnackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    public TSnackbar setDuration(int duration) {
        this.duration = duration;
        if (shown) {
            scheduleTimeout();
        }
        return this;
    }

    public TSnackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public View getView() {
        return view;
    }

    /**
     * Adds the bar to the parent at once, with no slide-in animation and no queueing behind
     * another bar that is showing. This is unlike the library, whose show() goes through a manager
     * that shows one bar at a time and animates it in.
     */
    public void show() {
        if (shown) {
            return;
        }
        ViewGroup.LayoutParams params;
        if (targetParent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            params = lp;
        } else {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setVisibility(View.VISIBLE);
        targetParent.addView(view, params);
        shown = true;
        scheduleTimeout();
        if (callback != null) {
            callback.onShown(this);
        }
    }

    public void dismiss() {
        dispatchDismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    private void scheduleTimeout() {
        handler.removeCallbacks(timeout);
        if (duration == LENGTH_INDEFINITE) {
            return;
        }
        long ms;
        if (duration == LENGTH_SHORT) {
            ms = SHORT_DURATION_MS;
        } else if (duration == LENGTH_LONG) {
            ms = LONG_DURATION_MS;
        } else {
            ms = duration;
        }
        handler.postDelayed(timeout, ms);
    }

    /**
     * Removes the view at once and calls onDismissed right away. The library animates the bar out
     * first and can also report a dismissal by swipe, which never happens here.
     */
    private void dispatchDismiss(int event) {
        if (!shown) {
            return;
        }
        shown = false;
        handler.removeCallbacks(timeout);
        targetParent.removeView(view);
        if (callback != null) {
            callback.onDismissed(this, event);
        }
    }

    /** The nearest CoordinatorLayout, else the window's content FrameLayout, else the outermost FrameLayout. */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof CoordinatorLayout) {
                return (ViewGroup) current;
            }
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    return (ViewGroup) current;
                }
                fallback = (ViewGroup) current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
