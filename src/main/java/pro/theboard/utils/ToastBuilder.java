package pro.theboard.utils;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.sydalio.android.Sydalio;
import com.facebook.stetho.R;

import pro.theboard.BoardApp;

/**
 * Fluent builder for a Toast: each setter stores a value and returns the builder, and build()
 * turns the stored values into a Toast. With a custom view, it fills that view's image and message
 * children and wraps it in a new Toast; without one, it makes a plain text toast. Gravity defaults
 * to BOTTOM, and a value of -1 leaves the toast's gravity untouched.
 */
public class ToastBuilder {

    /**
     * Left at 0 it equals Toast.LENGTH_SHORT.
     */
    private int duration;
    private int gravity = Gravity.BOTTOM;
    private int resImageId;
    private String message;
    private View customView;

    public ToastBuilder setCustomView(View customView) {
        this.customView = customView;
        return this;
    }

    /**
     * Inflated with no parent. A null context leaves any earlier custom view in place.
     */
    public ToastBuilder setCustomView(Context context, @LayoutRes int resView) {
        if (context != null) {
            customView = LayoutInflater.from(context).inflate(resView, null);
        }
        return this;
    }

    public ToastBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public ToastBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ToastBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToastBuilder setImage(@DrawableRes int resImageId) {
        this.resImageId = resImageId;
        return this;
    }

    public Toast build() {
        // An empty or unset message falls back to the platform "OK" string, so a toast is never
        // shown without text.
        if (TextUtils.isEmpty(message)) {
            message = Sydalio.getString(android.R.string.ok, "");
        }

        Toast toast;
        if (customView != null) {

            View image = customView.findViewById(R.id.image);
            // The image is set only when a drawable was given and the view found is an ImageView;
            // otherwise the layout's own image stays.
            if (resImageId != 0 && image != null && image instanceof ImageView) {
                ((ImageView) image).setImageResource(resImageId);
            }

            Sydalio.setText(customView.findViewById(com.lapioworks.cards.R.id.message), message);

            // Built on the application context, not the custom view's context.
            toast = new Toast(BoardApp.Companion.getContext());
            toast.setDuration(duration);
            toast.setView(customView);
        } else {
            toast = Toast.makeText(BoardApp.Companion.getContext(), message, duration);
        }

        if (gravity != -1) {
            float topMargin = 0;
            // TOP and BOTTOM are offset by the bottom navigation height; for example, CENTER gets
            // a vertical offset of 0. The pixel size is truncated to int below.
            if (gravity == Gravity.BOTTOM || gravity == Gravity.TOP) {
                Context context = customView != null ? customView.getContext() : BoardApp.Companion.getContext();
                topMargin = context.getResources()
                        .getDimension(com.lapioworks.cards.R.dimen.bottom_navigation_height);
            }

            toast.setGravity(gravity, 0, (int) topMargin);
        }

        return toast;
    }

}
