/*
 * Lets the frame layout measure itself and its children as usual, then replaces its own height
 * with 9/16 of the width it measured. The height constraint from the parent has no effect on the
 * final size.
 */
package pro.theboard.common.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Keeps the YouTube video view at a fixed 16:9 aspect ratio based on its measured width.
 */
public class YouTubeFrameLayout extends FrameLayout {

    public YouTubeFrameLayout(Context context) {
        super(context);
    }

    public YouTubeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YouTubeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured here with the original specs; only this layout's own
        // dimensions are overridden afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        //height is 9/16 of the width
        int height = (int) (width * 0.5625f);

        // For example, a width of 1080 px gives 1080 × 0.5625 = 607.5, which the int cast
        // truncates to 607 px.
        setMeasuredDimension(width, height);
    }
}
