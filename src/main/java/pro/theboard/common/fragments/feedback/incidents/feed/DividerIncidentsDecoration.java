/*
 * Gives every RecyclerView row the same top and bottom space, read once from the feed divider
 * dimension. Two neighbouring rows are therefore separated by twice that value, and the left and
 * right sides are left untouched.
 */
package pro.theboard.common.fragments.feedback.incidents.feed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lapioworks.cards.R;

import pro.theboard.BoardApp;

public class DividerIncidentsDecoration extends RecyclerView.ItemDecoration {

    private final int DEFAULT_DIVIDER_PADDING = (int)BoardApp.Companion.getContext()
            .getResources().getDimension(R.dimen.feed_divider_height);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = outRect.bottom = DEFAULT_DIVIDER_PADDING;
    }
}
