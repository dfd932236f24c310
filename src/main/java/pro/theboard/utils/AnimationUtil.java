package pro.theboard.utils;

import android.animation.Animator;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * The network status bar fade and the circular reveal of a screen opened from a button.
 */
public class AnimationUtil {

    private static final long STATUS_BAR_DURATION = 300L;
    private static final long REVEAL_DURATION = 400L;

    /**
     * Makes the bar visible and fades it in.
     */
    public static void showNetworkStatusBar(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1f)
                .setDuration(STATUS_BAR_DURATION)
                .setListener(null)
                .start();
    }

    /**
     * Fades the bar out; the listener hears the end of the fade, and the bar stays in the layout
     * until the listener hides it.
     */
    public static void hideNetworkStatusBar(View view, Animator.AnimatorListener listener) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(STATUS_BAR_DURATION)
                .setListener(listener)
                .start();
    }

    /**
     * The reveal starts at the centre of the anchor, in the container's coordinates, and covers
     * the container.
     */
    public static RevealAnimationSetting constructRevealSettings(View container, View anchor) {
        int[] containerLocation = new int[2];
        int[] anchorLocation = new int[2];
        container.getLocationInWindow(containerLocation);
        anchor.getLocationInWindow(anchorLocation);
        int centerX = anchorLocation[0] - containerLocation[0] + anchor.getWidth() / 2;
        int centerY = anchorLocation[1] - containerLocation[1] + anchor.getHeight() / 2;
        return new RevealAnimationSetting(centerX, centerY, container.getWidth(), container.getHeight());
    }

    /**
     * Reveals the view in a growing circle from the setting's centre at its next layout.
     */
    public static void registerCircularRevealAnimation(View view, final RevealAnimationSetting setting) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                int width = setting.getWidth() > 0 ? setting.getWidth() : right - left;
                int height = setting.getHeight() > 0 ? setting.getHeight() : bottom - top;
                float finalRadius = (float) Math.hypot(width, height);
                Animator animator = ViewAnimationUtils.createCircularReveal(v,
                        setting.getCenterX(), setting.getCenterY(), 0f, finalRadius);
                animator.setDuration(REVEAL_DURATION);
                animator.start();
            }
        });
    }

    /**
     * Where a circular reveal starts and the size of the area it covers, passed to the opened
     * screen under "arg_reveal_setting".
     */
    public static class RevealAnimationSetting implements Parcelable {

        private int centerX;
        private int centerY;
        private int width;
        private int height;

        public RevealAnimationSetting(int centerX, int centerY, int width, int height) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
        }

        protected RevealAnimationSetting(Parcel in) {
            centerX = in.readInt();
            centerY = in.readInt();
            width = in.readInt();
            height = in.readInt();
        }

        public static final Creator<RevealAnimationSetting> CREATOR = new Creator<RevealAnimationSetting>() {
            @Override
            public RevealAnimationSetting createFromParcel(Parcel in) {
                return new RevealAnimationSetting(in);
            }

            @Override
            public RevealAnimationSetting[] newArray(int size) {
                return new RevealAnimationSetting[size];
            }
        };

        public int getCenterX() {
            return centerX;
        }

        public int getCenterY() {
            return centerY;
        }

        public void setCenterY(int centerY) {
            this.centerY = centerY;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(centerX);
            dest.writeInt(centerY);
            dest.writeInt(width);
            dest.writeInt(height);
        }
    }
}
