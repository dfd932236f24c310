/*
 * Caps text length and, when built with a TextView, flashes that view's text colour red each time
 * input is cut at the limit. getInstance prepares the animator and hands it to the private
 * constructor, and filter starts it after the platform filter truncates.
 */
package pro.theboard.utils.validation;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

public class LengthFilter extends InputFilter.LengthFilter {

    private ObjectAnimator textColorAnim;

    public static LengthFilter getInstance(TextView tv, int max) {
        ObjectAnimator oa;
        if (tv != null) {
            // ArgbEvaluator interpolates each colour channel separately, from the colour the view
            // had when the filter was built.
            oa = ObjectAnimator.ofInt(tv, "textColor", tv.getCurrentTextColor(), Color.RED);
            oa.setDuration(500);
            oa.setEvaluator(new ArgbEvaluator());
            // Three reversed repeats give four 500 ms legs, so the colour goes red, back, red,
            // back, and ends on the original.
            oa.setRepeatCount(3);
            oa.setRepeatMode(ValueAnimator.REVERSE);
            return new pro.theboard.utils.validation.LengthFilter(oa, max);
        } else
            return new LengthFilter(max);
    }

    private LengthFilter(ObjectAnimator anim, int max) {
        super(max);
        textColorAnim = anim;
    }

    public LengthFilter(int max) {
        super(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Null keeps the edit unchanged; otherwise this is the truncated replacement.
        CharSequence input = super.filter(source, start, end, dest, dstart, dend);
        // A lone space or line break is not accepted as the first character
        if (dest.length() == 0 && (source.equals(" ") || source.equals("\n")))
            return "";
        // A non-null result means the input was cut at the length limit
        if (input != null && textColorAnim != null)
            startAnimationLimit();
        return input;
    }

    private void startAnimationLimit() {
        if (textColorAnim.isRunning()) {
            // Ending first snaps to the final value, so a repeated cut replays the flash from the
            // beginning.
            textColorAnim.end();
            textColorAnim.start();
        } else
            textColorAnim.start();
    }

}
