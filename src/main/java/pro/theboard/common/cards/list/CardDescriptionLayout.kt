/*
 * Custom ViewGroup that builds a title TextView and a description TextView in code and adds them
 * in init. onMeasure splits the parent-given height so that one description line plus half a
 * margin is always reserved. The title gets as many whole lines as fit, up to its current line
 * count. onLayout stacks the title above the description and adjusts maxLines on both views: 1 to
 * 3 for the title, 1 to 2 for the description. Changing maxLines triggers another measure and
 * layout pass.
 */
package pro.theboard.common.cards.list

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

class CardDescriptionLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Dimensions are read once, in pixels, when the view is constructed.
     */
    private val applicationMargin =
        resources.getDimension(com.lapioworks.cards.R.dimen.application_margin)
    private val halfApplicationMargin =
        resources.getDimension(com.lapioworks.cards.R.dimen.half_application_margin)
    private val dividerHeight = resources.getDimension(com.lapioworks.cards.R.dimen.divider_height)

    /**
     * Lazy, but init forces creation immediately through addView. The id matches the title lookup
     * in CardsAdapter.ViewHolder, so a holder can find this view when the layout sits in a card
     * item.
     */
    private val titleView by lazy {
        TextView(context).apply {
            id = com.lapioworks.cards.R.id.titleQuestion
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTextColor(Color.BLACK)
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this@CardDescriptionLayout.resources.getDimension(com.lapioworks.cards.R.dimen.sergio_font_size_10)
            )
            setTypeface(typeface, Typeface.BOLD)
            ellipsize = TextUtils.TruncateAt.END
            setPadding(applicationMargin.toInt(), 0, applicationMargin.toInt(), 0)
        }
    }
    /**
     * The id matches the description lookup in CardsAdapter.ViewHolder. It starts at one line,
     * which bounds the description line count read in onLayout.
     */
    private val descriptionView by lazy {
        TextView(context).apply {
            id = pro.theboard.hyvinka.R.id.description
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTextColor(Color.BLACK)
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this@CardDescriptionLayout.resources.getDimension(com.lapioworks.cards.R.dimen.default_text_size)
            )
            ellipsize = TextUtils.TruncateAt.END
            alpha = 0.7F
            maxLines = 1
            setPadding(
                applicationMargin.toInt(),
                dividerHeight.toInt(),
                applicationMargin.toInt(),
                0
            )
        }
    }
    /**
     * Values cached by onMeasure. titleMaxLinesSpace is also read by onLayout to choose the
     * title's maxLines.
     */
    private var heightV: Int = 0
    private var topViewSize: Int = 0
    private var titleMaxLinesSpace = 0

    init {
        addView(titleView)
        addView(descriptionView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super sets this view's own measured size; the steps below only measure the two children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the suggested minimum
        // for UNSPECIFIED.
        heightV = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)

        // Example: heightV 300, description lineHeight 40, half margin 16 gives topViewSize 244.
        // With a title lineHeight of 50, integer division gives titleMaxLinesSpace 4.
        topViewSize = (heightV - (descriptionView.lineHeight + halfApplicationMargin)).toInt()

        titleMaxLinesSpace = topViewSize / titleView.lineHeight

        // lineCount comes from the title's current text layout, so it can be 0 before its first
        // layout. Continuing the example, 2 lines × 50 gives 100, and the description is measured
        // at 300 − 100 = 200.
        val titleViewHeight =
            Math.min(titleView.lineCount, titleMaxLinesSpace) * titleView.lineHeight

        titleView.measure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(titleViewHeight, MeasureSpec.EXACTLY)
        )
        descriptionView.measure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                heightV - titleViewHeight, MeasureSpec.EXACTLY
            )
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses the full line count rather than the capped height measured above, plus half a
        // margin of spacing.
        val titleBottom = titleView.lineHeight * titleView.lineCount + halfApplicationMargin
        titleView.layout(0, 0, r - l, titleBottom.toInt())
        // 0 lines of space still allows 1, 1 and 2 stay as they are, and 3 or more (or a negative
        // value) caps at 3. For example, space 4 gives 3 lines.
        val titleLines = when (titleMaxLinesSpace) {
            0 -> 1
            1 -> titleMaxLinesSpace
            2 -> titleMaxLinesSpace
            else -> 3
        }
        // Setting maxLines asks for a new layout, so it is set only when it changes: otherwise
        // every layout pass would ask for another one.
        if (titleView.maxLines != titleLines) titleView.maxLines = titleLines

        // Bounded by the current maxLines, so the count can only grow past 1 once maxLines has
        // been raised.
        val descrtionLines =
            Math.min(descriptionView.lineCount, descriptionView.maxLines)
        // 0 becomes 1, 1 stays 1, anything larger becomes 2.
        val descriptionMaxLines = when (descrtionLines) {
            0 -> 1
            1 -> descrtionLines
            else -> 2
        }
        if (descriptionView.maxLines != descriptionMaxLines) descriptionView.maxLines = descriptionMaxLines
        // The description fills the rest of this view, from the title's bottom to its own height
        // (b − t).
        descriptionView.layout(0, titleBottom.toInt(), r - l, b - t)
    }

}
