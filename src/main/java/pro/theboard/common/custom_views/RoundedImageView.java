/*
 * Draws the image normally, then paints a rounded-rectangle outline over it, and adds a
 * dotted-border drawable on top while the view is selected. The outline's paint is built once, in
 * every constructor, with its stroke width and default colour taken from resources. setBorderColor
 * changes only that paint's colour. setSelected stores the flag that draw reads.
 */
package pro.theboard.common.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lapioworks.cards.R;

public class RoundedImageView extends AppCompatImageView {
    private Paint paint;
    private boolean isSelected;

    public RoundedImageView(Context context) {
        super(context);
        initPaint();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Called from every constructor, so draw never sees a null paint.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        float progressWidth = getResources().getDimension(R.dimen.chartcard_progress_height);
        paint.setStrokeWidth(progressWidth);
        int defaultBorderColor = ContextCompat.getColor(getContext(), R.color.feed_background);
        paint.setColor(defaultBorderColor);
    }

    /**
     * colorID is a colour resource id, not a packed colour value; it is resolved through
     * ContextCompat before being applied.
     */
    public void setBorderColor(int colorID) {
        int bordersColor = ContextCompat.getColor(getContext(), colorID);
        paint.setColor(bordersColor);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        isSelected = selected;
    }

    @Override
    public void draw(Canvas canvas) {
        // The image is drawn first so the outline and dotted border sit on top of it.
        super.draw(canvas);
        // The stroke is centred on this rectangle's edge, so only the inner half of its width
        // falls inside the canvas.
        RectF bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        float cornerRadius = getResources().getDimension(R.dimen.corner_radius);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        if (isSelected) {
            // The dotted drawable is fetched and sized to the whole canvas on every draw while
            // selected.
            Drawable dottedBorder = ContextCompat.getDrawable(getContext(), R.drawable.selected_dotted_shape);
            dottedBorder.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            dottedBorder.draw(canvas);
        }
    }
}
