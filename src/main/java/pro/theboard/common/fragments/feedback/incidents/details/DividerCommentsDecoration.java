/*
 * Sets the spacing around each RecyclerView row by its view type. Type 0 gets no space. Type 1
 * gets top and side space, plus bottom space only when nothing follows it. Every other type is
 * spaced as a comment, and the last row gets extra bottom space. Dimensions are read once from the
 * app context when the decoration is built.
 */
package pro.theboard.common.fragments.feedback.incidents.details;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lapioworks.cards.R;

import pro.theboard.BoardApp;

public class DividerCommentsDecoration extends RecyclerView.ItemDecoration {

    /**
     * Two rows come before the comments, so an adapter count equal to this means the list holds no
     * comments.
     */
    private int COUNT_OF_HEADERS = 2;
    /**
     * Each dimension is cast to int, dropping any fraction of a pixel. The app context must exist
     * when the decoration is constructed.
     */
    private final int DEFAULT_DIVIDER_PADDING = (int)BoardApp.Companion.getContext().getResources().getDimension(R.dimen.comment_default_divider_decorator_padding);
    private final int COMMENT_DIVIDER_PADDING = (int)BoardApp.Companion.getContext().getResources().getDimension(R.dimen.divider_height);
    private final int BOTTOM_PADDING = (int)BoardApp.Companion.getContext().getResources().getDimension(R.dimen.feed_description_bottom_padding);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        int type = parent.getAdapter().getItemViewType(position);
        int itemCount = parent.getAdapter().getItemCount();
        int stateItemCount = state.getItemCount();

        switch (type){
            // header description
            case 0:
                configureHeaderDescriptionPadding(outRect);
                break;
            // comments header
            case 1:
                configureDetailCommentsPadding(outRect, itemCount);
                break;
            default:
                // The last row gets bottom space only when the list has more than one row. For
                // example, with 5 rows the comment at position 4 takes the last-comment path, and
                // earlier comments take the default one.
                if(stateItemCount > 1 && position == stateItemCount - 1) {
                    configureLastCommentPadding(outRect);
                } else {
                    configureDefaultCommentPadding(outRect);
                }
                break;
        }
    }

    private void configureHeaderDescriptionPadding(Rect outRect){
        outRect.bottom = 0;
        outRect.top = 0;
        outRect.right = 0;
        outRect.left = 0;
    }

    private void configureDetailCommentsPadding(Rect outRect, int itemCount){
        // With exactly two rows, this header is the last row, so it carries the list's bottom
        // space itself.
        if(itemCount == COUNT_OF_HEADERS) {
            outRect.bottom = BOTTOM_PADDING;
        } else {
            outRect.bottom = 0;
        }

        outRect.top = DEFAULT_DIVIDER_PADDING;
        outRect.right = DEFAULT_DIVIDER_PADDING;
        outRect.left = DEFAULT_DIVIDER_PADDING;
    }

    private void configureLastCommentPadding(Rect outRect) {
        outRect.bottom = BOTTOM_PADDING;
        outRect.top = COMMENT_DIVIDER_PADDING;
        outRect.right = outRect.left = DEFAULT_DIVIDER_PADDING;
    }

    private void configureDefaultCommentPadding(Rect outRect) {
        outRect.bottom = 0;
        outRect.top = COMMENT_DIVIDER_PADDING;
        outRect.right = outRect.left = DEFAULT_DIVIDER_PADDING;
    }
}
