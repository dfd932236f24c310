/*
 * A text view whose scrollTo override discards every request, so the content keeps its initial
 * scroll offset; the constructors only delegate to the superclass and call an empty initializer.
 */
package pro.theboard.common.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that ignores scroll requests.
 */
public class WebLinkTextView extends AppCompatTextView {

    public WebLinkTextView(Context context) {
        super(context);
        initializing();
    }

    public WebLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializing();
    }

    public WebLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializing();
    }

    private void initializing() {
    }


    /**
     * View.scrollBy goes through scrollTo, so relative scroll requests are swallowed too.
     */
    @Override
    public void scrollTo(int x, int y) {
        //this intentionally does nothing
    }
}
