/*
 * Shows the details of a result card: it reads a list of ContentModel entries, a title and a
 * description from its arguments, sorts the entries by count from highest down, and renders one
 * ChartAdapter row per entry into a chart placed in chartContainer. The share button captures
 * chartContainer as a bitmap and hands it to ShareUtil with the title and description. Home-as-up
 * is turned on in initializeViews and off again in onDestroyView.
 */
package pro.theboard.common.home.cards.details

import android.os.Bundle
import android.support.design.button.MaterialButton
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.fragments.adapter.ChartAdapter
import pro.theboard.network.data.models.cards.ContentModel
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.ShareUtil
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class HomeResultCardFragment : BaseFragment() {
    override fun getLayoutId(): Int = layoutId

    /**
     * Null until initializeViews runs; after that step it is never null, so later methods use !!
     * on it.
     */
    private var content: ArrayList<ContentModel>? = null
    private val layoutId = R.layout.fragment_home_result_card
    private lateinit var targetTitle: String
    private lateinit var targetDescription: String
    /**
     * Time of the last share click in milliseconds; it starts at 0, so the first click is not
     * ignored.
     */
    private var lastClickTime: Long = 0

    override fun initializeViews() {
        activity?.let { it.setDisplayHomeAsUp(true) }
        // With newInstance's default Bundle.EMPTY, both strings fall back to empty and content
        // comes back null, which the next check turns into an empty list.
        arguments?.let {
            content = it.getParcelableArrayList(CONTENT)
            targetTitle = it.getString(TITLE) ?: ""
            targetDescription = it.getString(DESCRIPTION) ?: ""
        }

        // An empty or missing list is replaced rather than sorted, so generateChart always gets a
        // non-null list and can stop on size 0.
        if (content.isNullOrEmpty()) {
            content = ArrayList()
        } else {
            // Highest count first
            content!!.sortWith(kotlin.Comparator { first, second -> second.count.compareTo(first.count) })
        }

        view!!.findViewById<MaterialButton>(R.id.shareBtn)?.apply {
            setOnClickListener {
                onShare()
            }
        }

        view!!.findViewById<TextView>(R.id.titleResult)?.apply {
            Sydalio.setText(this, targetTitle)
        }

        view!!.findViewById<TextView>(R.id.description)?.apply {
            Sydalio.setText(this, targetDescription)
        }
        // Runs last because it reads content only after the sort above.
        generateChart()
    }

    private fun generateChart() {
        if (content!!.size == 0) {
            return
        }
        // Clears chartContainer and attaches a freshly inflated chart, so a repeated call replaces
        // the chart instead of stacking a second one.
        val answerChartLayout = inflateChartView()
        answerChartLayout.setBackgroundResource(android.R.color.white)

        val adapter = ChartAdapter(activity, content!!)
        // Rows are added only while the fragment is visible; otherwise the inflated chart stays
        // empty.
        if (isVisible) {
            // Rows follow the sorted order, so the first row holds the highest count.
            for (i in (0 until content!!.size)) {
                val view = adapter.getView(i)
                answerChartLayout.findViewById<RadioGroup>(R.id.chartRadioGroup).addView(view, RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    private fun inflateChartView(): View {
        // Inflated with no parent; its layout params come from chartContainer when it is added
        // below.
        val currentChartLayout = LayoutInflater.from(activity).inflate(R.layout.answer_chart_layout, null)
        view!!.findViewById<FrameLayout>(R.id.chartContainer)?.apply {
            removeAllViews()
        }

        val notifyContainer = view!!.findViewById<FrameLayout>(R.id.chartContainer)
        notifyContainer?.apply { addView(currentChartLayout) }
        return currentChartLayout
    }

    companion object {
        const val CONTENT = "home_result_card_content"
        const val TITLE = "home_result_card_title"
        const val DESCRIPTION = "home_result_card_description"

        fun newInstance(bndl: Bundle = Bundle.EMPTY): HomeResultCardFragment {
            return HomeResultCardFragment().also {
                it.arguments = bndl
            }
        }
    }

    override fun onDestroyView() {
        // Undoes the home-as-up set in initializeViews before the view is torn down.
        activity?.let { it.setDisplayHomeAsUp(false) }
        super.onDestroyView()
    }

    private fun onShare() {
        // Ignore clicks that come within a second of the previous one
        var currentClickTime = System.currentTimeMillis()
        // More than one second must pass since the last click, and lastClickTime is updated on
        // ignored clicks too: clicks at 5000, 5600 and 6400 ms share only on the first, since each
        // ignored click restarts the wait.
        if (lastClickTime + DateUtils.SECOND_IN_MILLIS < currentClickTime) {
            // Only chartContainer goes into the image; the title and description travel as
            // separate share arguments.
            val retrieveBitmapFromView = GraphicUtil.retrieveBitmapFromView(view!!.findViewById<FrameLayout>(R.id.chartContainer))
            ShareUtil.shareImageBitmapWithCustomDialog(activity, retrieveBitmapFromView, targetDescription, targetTitle)
        }
        lastClickTime = currentClickTime
    }

}
