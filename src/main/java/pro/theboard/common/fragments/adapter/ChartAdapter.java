/*
 * Builds one standalone row view per ContentModel for a chart legend; it does not subclass any
 * framework adapter. Each row shows the name, a coloured circle, a progress bar of count against
 * total, and a percent label. The colour is picked by cycling through a resource colour array by
 * position. Callers request rows by position, and a fresh view is inflated each time.
 */
package pro.theboard.common.fragments.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.util.List;

import pro.theboard.network.data.models.cards.ContentModel;

public class ChartAdapter {
    /**
     * Kept by reference, so getView reads whatever the caller's list holds at that moment.
     */
    private final List<ContentModel> cards;
    private LayoutInflater layoutInflater;
    private int[] cartColors;

    public ChartAdapter(Context context, List<ContentModel> cards) {
        this.layoutInflater = LayoutInflater.from(context);
        this.cards = cards;
        cartColors = context.getResources().getIntArray(R.array.cart_colors);
    }

    public View getView(int position) {
        ContentModel contentModel = cards.get(position);

        // Inflated with no parent and never recycled; each call returns a new view.
        View chartLineView = layoutInflater.inflate(R.layout.chart_item, null);

        setTitle(chartLineView, contentModel);

        setColors(chartLineView, position);

        setPercentValue(chartLineView, contentModel, position);

        configurePercentView(chartLineView, contentModel);

        return chartLineView;
    }

    private void configurePercentView(View chartLine, ContentModel contentModel) {
        ProgressBar progressBar = chartLine.findViewById(R.id.progress_bar);
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max. With total 250 and count 180, setting progress first would cap it at the default of
        // 100.
        progressBar.setMax(contentModel.getTotal());
        progressBar.setProgress(contentModel.getCount());
    }

    /**
     * Calculates the percent value and shows it in the percent view.
     *
     * @param chartLine    the view that needs to be changed
     * @param contentModel the item data
     * @param position     the position of the item in the list
     */
    private void setPercentValue(View chartLine, ContentModel contentModel, int position) {
        final int total = contentModel.getTotal();
        final int count = contentModel.getCount();

        // Either value at 0 or below gives "0%", which also avoids dividing by zero.
        if (count > 0 && total > 0) {
            // Multiplying by 100.0 forces floating-point division. For example, count 3 and total
            // 8 give 37.5, shown as "37.5%". String.format uses the default locale, so the decimal
            // separator may be a comma.
            final double percentDecimal = ((count * 100.0) / total);
            final String percent = String.format("%.1f", percentDecimal);

            Sydalio.setText((TextView) chartLine.findViewById(R.id.percent), "" + percent + "%");
        } else {
            Sydalio.setText((TextView) chartLine.findViewById(R.id.percent), "" + "0%");
        }
    }

    private void setTitle(View chartLine, ContentModel contentModel) {
        final String title = contentModel.getName();
        Sydalio.setText((TextView) chartLine.findViewById(android.support.v4.R.id.title), title);
    }

    private void setColors(View chartLine, int position) {
        // The modulo wraps the position around the array; with 5 colours, position 7 gets colour
        // index 2.
        final int currentColor = cartColors[position % cartColors.length];
        ((ImageView) chartLine.findViewById(R.id.circle)).setColorFilter(currentColor);

        ((ProgressBar) chartLine.findViewById(R.id.progress_bar))
                .getProgressDrawable()
                .setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        ((TextView) chartLine.findViewById(R.id.percent))
                .setTextColor(currentColor);
    }
}
