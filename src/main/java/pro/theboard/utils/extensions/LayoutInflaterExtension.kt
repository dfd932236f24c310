/*
 * Builds detached views from layouts: a filter title with its checkboxes hidden, an action-mode
 * title, and a feedback header. The header shows location, date, join counter, linkified title and
 * description, and an image pager. Its tab dots mark the current page by opacity.
 */
package pro.theboard.utils.extensions

import android.annotation.SuppressLint
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import pro.theboard.common.fragments.adapter.IncidentImagesPager
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.UrlUtils
import java.text.SimpleDateFormat

@SuppressLint("InflateParams")
fun LayoutInflater.inflateGenderTitleView(title: String): View {
    return inflate(R.layout.filter_item_title, null).apply {
        findViewById<View>(R.id.checkAllbox).visibility = View.GONE
        findViewById<View>(R.id.checkboxTitle).visibility = View.GONE
        Sydalio.setText(findViewById<TextView>(R.id.text1), title)
    }
}

@SuppressLint("InflateParams")
fun LayoutInflater.inflateActionModeView(title: String): TextView {
    return (inflate(R.layout.item_actionmode, null) as TextView).also { textView ->
        Sydalio.setText(textView, title)
    }
}

@SuppressLint("SetTextI18n")
fun LayoutInflater.inflateFeedbackHeaderDescription(feedback: Feedback?, parent: ViewGroup): View {
    val header = inflate(R.layout.incident_description_header, parent, false)
    // A null feedback gets the bare inflated header with the layout's default contents.
    if (feedback == null) return header
    // Fill views in header
    val dateFormat = SimpleDateFormat(
        "MMM dd, yyyy " + "'" + Sydalio.getString(R.string.at_date_label, "") + "'"
            + " HH:mm", LocaleUtil.getLocaleCurrent()
    )

    val location = feedback.location
    // && binds tighter than ||, so the container hides when there is no location or when it has
    // neither address nor coordinates. Coordinates without an address keep the layout's text.
    if (location == null || TextUtils.isEmpty(location.address) && location.latLng == null) {
        header.findViewById<View>(R.id.locationContainer).visibility = View.GONE
    } else if (!TextUtils.isEmpty(location.address)) {
        Sydalio.setText(header.findViewById<TextView>(R.id.location), location.address)
    }

    // createdAt is in seconds and times 1000 gives milliseconds. The quoted label prints
    // literally, so a label "at" gives "Mar 05, 2020 at 14:30".
    val dateStr = dateFormat.format(feedback.createdAt * 1000L)
    Sydalio.setText(header.findViewById<TextView>(R.id.date), dateStr)

    val joinTextView = header.findViewById<TextView>(R.id.joinCounter)
    val joinPeopleString = Sydalio.getString(R.string.feed_people_join, "")
    // Every space becomes a line break, so a label like "people join" is shown on two lines.
    val joinString = joinPeopleString.trim { it <= ' ' }.replace(" ", "\n")
    Sydalio.setText(header.findViewById<TextView>(R.id.joinTag), joinString)
    Sydalio.setText(joinTextView, feedback.joinCount.toString() + "")
    val title = feedback.title.trim()
    // Links in the title open in Custom Tabs using the view's context. A plain tap on the text
    // does nothing.
    UrlUtils.setAutoLink(header.findViewById(android.support.v4.R.id.title), title, object : UrlUtils.OnClickListener {
        override fun onClicked() {

        }

        override fun onLinkClicked(link: String) {
            UrlUtils.openLinkCustomTabs(header.findViewById<View>(android.support.v4.R.id.title).context, link)
        }
    })
    val description = feedback.description.trim()
    UrlUtils.setAutoLink(header.findViewById(pro.theboard.hyvinka.R.id.description), description, object : UrlUtils.OnClickListener {
        override fun onClicked() {

        }

        override fun onLinkClicked(link: String) {
            UrlUtils.openLinkCustomTabs(header.findViewById<View>(pro.theboard.hyvinka.R.id.description).context, link)
        }
    })

    // A null or empty image list leaves the image views as the layout defines them.
    if (feedback.images?.isNotEmpty() == true) {
        // Has images - show them
        header.findViewById<View>(R.id.imagesContainer).visibility = View.VISIBLE
        val photoList = header.findViewById<ViewPager>(pro.theboard.hyvinka.R.id.photoList)
        photoList.visibility = View.VISIBLE
        val tabPhotoLayout = header.findViewById<TabLayout>(R.id.tabPhotoLayout)
        tabPhotoLayout.visibility = View.VISIBLE
        tabPhotoLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 120)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 120)
            }

            // The dot of the shown page is fully opaque (255). Other dots use alpha 120.
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 255)
            }
        })
        // One image needs no page indicator, so only the dots are hidden and the pager stays
        // visible.
        if (feedback.images.size <= 1) {
            tabPhotoLayout.visibility = View.GONE
        }
        val adapter = IncidentImagesPager(feedback)
        photoList.adapter = adapter
        // setupWithViewPager rebuilds the tabs from the adapter, so icons are set afterwards. Page
        // 0's dot starts opaque, and the tabCount check skips pages that have no tab.
        tabPhotoLayout.setupWithViewPager(photoList, true)
        val iconsCount = adapter.count
        val dotWithOpacity = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 120)
        for (index in 0 until iconsCount) {
            if (index == 0) {
                tabPhotoLayout.getTabAt(index)?.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 255)
            } else if (index < tabPhotoLayout.tabCount) {
                tabPhotoLayout.getTabAt(index)?.icon = dotWithOpacity
            }
        }
    }
    return header
}
