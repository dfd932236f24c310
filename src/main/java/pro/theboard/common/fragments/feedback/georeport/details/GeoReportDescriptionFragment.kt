/*
 * Shows the details of one geo report passed in as a parcelable argument: a header with a static
 * map, date, status label, title, linked description and image pager, followed by the status notes
 * in a RecyclerView. onCreate reads the report into feedback. onViewCreated sets the bar title and
 * builds the list, whose header comes from inflateHeader. The star menu item flips
 * feedback.isFavourite in place, sends the new state to the presenter and delivers the same bundle
 * to three other fragments, keyed by their canonical class names. onDestroyView restores the
 * action bar title and turns home-as-up off again.
 */
package pro.theboard.common.fragments.feedback.georeport.details

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso

import java.text.ParseException
import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.fragment_service_definition.*

import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.common.fragments.adapter.GeoReportDetailAdapter
import pro.theboard.common.fragments.adapter.GeoReportImagePager
import pro.theboard.common.fragments.feedback.georeport.MainGeoReportFragment
import pro.theboard.common.fragments.feedback.georeport.feed.FavouriteGeoReportsFragment
import pro.theboard.common.fragments.feedback.georeport.feed.OwnerGeoReportsFragment
import pro.theboard.common.fragments.feedback.incidents.details.DividerCommentsDecoration
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.network.presenters.GeoReportSubmitPresenter
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.setDisplayHomeAsUp

import timber.log.Timber

class GeoReportDescriptionFragment : BaseBoardFragment() {
    /**
     * The report that every part of this screen reads; it stays null when no "service_feedback"
     * argument was given, and the star toggle changes its isFavourite flag in place.
     */
    private var feedback: ServiceList? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Alpha values on the 0–255 scale passed to GraphicUtil.setOpacityToDrawable for the
     * page-indicator dots: a dimmed value for other pages and full opacity for the selected one.
     */
    private val UNSELECTED_OPACITY = 120
    private val SELECTED_OPACITY = 255
    private var presenter: GeoReportSubmitPresenter? = null
    /**
     * Parses the report's createTime and updateTime strings, which carry no zone, so they are read
     * in the default time zone; DateFormat.parse(String) stops after the pattern and ignores any
     * trailing text.
     */
    val originalFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleUtil.getLocaleCurrent())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_service_definition, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // Created once per fragment; addToFavourite uses it to send each star toggle.
        presenter = GeoReportSubmitPresenter()

        if (arguments != null) {
            // The key must match the one callers put into the bundle given to newInstance.
            feedback = arguments!!.getParcelable("service_feedback")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Passing !isVisible hides the saved, favourite and remove items while the fragment is
        // visible and shows them otherwise.
        setMenuVisibility(!isVisible, menu)
        inflater!!.inflate(R.menu.star_rate_menu, menu)
        Sydalio.localizeMenu(inflater, R.menu.star_rate_menu, menu)

        //marks the star icon when the report is already a favourite
        if (feedback != null) {
            // addToFavourite invalidates the options menu, so this check re-runs after each toggle
            // and redraws the star from the current flag.
            if (feedback!!.isFavourite) {
                menu!!.findItem(R.id.star_rate).setIcon(R.drawable.ic_star_rate_yellow_selected)
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        //toggles the favourite state of the report
        when (item!!.itemId) {
            R.id.star_rate -> {
                addToFavourite(item)
            }
        }

        // Returns the superclass result, so the star click is not reported as consumed here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Example: with isFavourite false, the flag becomes true and the icon turns yellow. The bundle
     * then carries the report id with true, and the presenter and the three listening fragments
     * all get that new state.
     */
    private fun addToFavourite(item: MenuItem?) {
        if (item != null) {
            // Receives the state from before the click; configureMenuItemType flips it, so the
            // bundle built next holds the new value.
            configureMenuItemType(feedback!!.isFavourite, item)
            val bundle = Bundle()
            bundle.putString("service_list_id", feedback!!.id)
            bundle.putBoolean("pro.theboard.hyvinka_favourite", feedback!!.isFavourite)
            presenter!!.addGeoReportToFavourite(bundle)
            broadcastDeliverResult(bundle)
        }
        activity!!.invalidateOptionsMenu()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The home-as-up arrow and the bar are only set up when the hosting activity has a support
        // action bar.
        if ((activity as AppCompatActivity).supportActionBar != null) {
            activity?.setDisplayHomeAsUp(true)
            showActionBar()
        }
        // The title goes up before the list and header are built, and onDestroyView swaps it back
        // for the stored bar title.
        setTitle(generateTitle())
        initializeRecycleView()
    }

    override fun onDestroyView() {
        activity?.setDisplayHomeAsUp(false)
        activity?.setTitle(getStoredBarTitle())
        super.onDestroyView()
    }

    /**
     * Sends one bundle to each of the three fragments, using each one's canonical class name as
     * the key for deliverResult.
     */
    private fun broadcastDeliverResult(bndl: Bundle) {
        activity?.deliverResult(MainGeoReportFragment::class.java.canonicalName, bndl)
        activity?.deliverResult(OwnerGeoReportsFragment::class.java.canonicalName, bndl)
        activity?.deliverResult(FavouriteGeoReportsFragment::class.java.canonicalName, bndl)
    }

    /**
     * Takes the old state and writes its opposite into feedback, keeping the icon in step: true
     * gives the plain star, false gives the yellow one.
     */
    private fun configureMenuItemType(isFavourite: Boolean, item: MenuItem) {
        when (isFavourite) {
            true -> {
                feedback!!.isFavourite = false
                item.setIcon(R.drawable.ic_star_rate)
            }
            false -> {
                feedback!!.isFavourite = true
                item.setIcon(R.drawable.ic_star_rate_yellow_selected)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        setMenuVisibility(!isVisible, menu)
    }

    private fun setMenuVisibility(visibility: Boolean, menu: Menu?) {
        // Only items with the three listed ids change; the star item and any other items keep
        // their visibility, and an empty menu is skipped.
        if (menu!!.size() > 0) {
            (0 until menu.size())
                    .map { menu.getItem(it) }
                    .filter { it.itemId == R.id.saved_item || it.itemId == R.id.favourite_item || it.itemId == R.id.remove_item }
                    .forEach { it.isVisible = visibility }
        }
    }


    /**
     * Requires a non-null feedback. The status note row is added before the header is set, and the
     * adapter is attached last.
     */
    private fun initializeRecycleView() {
        layoutManager = LinearLayoutManager(activity)
        reportRecyclerView.layoutManager = layoutManager
        reportRecyclerView.addItemDecoration(DividerCommentsDecoration())
        val adapter = GeoReportDetailAdapter(context)

        // Status notes are shown only when present. Their response date is set only when
        // updateTime is present and matches originalFormat.
        if (!TextUtils.isEmpty(feedback!!.statusNotes)) {
            // If updateTime is missing or fails to parse, the note is still added without a
            // response date; the error is only logged.
            if (!TextUtils.isEmpty(feedback!!.updateTime)) {
                try {
                    val date = originalFormat.parse(feedback!!.updateTime)
                    adapter.setResponseDate(date.time)
                } catch (e: ParseException) {
                    Timber.e(e.message, e)
                }
            }
            adapter.addItem(feedback!!.statusNotes)
        }

        adapter.setDescriptionHeader(inflateHeader())

        reportRecyclerView.adapter = adapter
    }

    private fun inflateHeader(): View {
        // Inflated with no parent, so the header root's layout parameters are not applied here.
        val view = LayoutInflater.from(activity).inflate(R.layout.geo_report_description_header, null)

        // With no report, the header is returned as inflated, with no click handler and no data
        // filled in.
        if (feedback == null) {
            return view
        }
        // The map opens the report location even when the next check hides the map view.
        view.findViewById<ImageView>(R.id.mapContainer).setOnClickListener {
            openReportLocation()
        }

        // The map image loads only if the location has an address or a latLng. Otherwise the map
        // view is removed from the layout with GONE.
        if (feedback!!.location != null && (!TextUtils.isEmpty(feedback!!.location.address) || feedback!!.location.latLng != null)) {
            val url = generateStaticGMapUrl()
            Picasso.get().load(url).fit().centerCrop().into(view.findViewById<ImageView>(R.id.mapContainer))
        } else {
            view.findViewById<View>(R.id.mapContainer).visibility = View.GONE
        }

        generateDate(view, feedback!!)
        updateStatusLabel(view, feedback!!)

        Sydalio.setText(view.findViewById(R.id.title), feedback!!.title)
        setDescription(view.findViewById(R.id.description), feedback!!)
        configureImages(view)
        return view
    }

    private fun setDescription(view: TextView, feedback: ServiceList) {
        // Links in the description open in a custom tab. A plain tap on the text does nothing.
        UrlUtils.setAutoLink(view, feedback.description, object : UrlUtils.OnClickListener {
            override fun onLinkClicked(link: String) {
                val url: String = link
                UrlUtils.openLinkCustomTabs(activity, url)
            }

            override fun onClicked() {

            }
        })
    }

    private fun configureImages(view: View) {
        val mediaModels = feedback?.metadata?.mediaUrls
        // The images block is made visible only when there is at least one media URL; otherwise it
        // keeps its layout default.
        if (mediaModels != null && !mediaModels.isEmpty()) {
            view.findViewById<View>(R.id.imagesContainer).visibility = View.VISIBLE
            initializeViewPager(view)
        }
    }

    private fun initializeViewPager(view: View) {
        val imagePager = GeoReportImagePager()
        imagePager.setItemClickListener(getOnImageClickListener())
        // The same list fills the pager and gives the number of tabs to dim.
        val listMedia = feedback!!.metadata.mediaUrls!!
        imagePager.addCollection(listMedia)

        val viewPager = configureViewPager(view)
        viewPager.adapter = imagePager

        val tabLayout = configureTabLayout(view)
        // With autoRefresh set to true, the tab layout builds one tab per pager page and rebuilds
        // them when the adapter changes.
        tabLayout.setupWithViewPager(viewPager, true)
        configureTabs(tabLayout, listMedia.size)
    }

    private fun getOnImageClickListener(): GeoReportImagePager.OnItemClickListener {
        val listner = object : GeoReportImagePager.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                startImageViewActivity(view, position)
            }
        }
        return listner
    }

    private fun startImageViewActivity(view: View, position: Int) {
        // Reports with status "sub" do not open the image viewer on a tap.
        if (feedback?.status == "sub") {
            return
        }
        val intent = Intent(activity, ImageViewActivity::class.java)
        val media_urls = feedback!!.metadata.media_urls!!
        // The tapped pager position selects which URL the viewer receives.
        intent.putExtra(ImageViewActivity.IMAGE_LINK, media_urls[position])
        intent.putExtra("service_feedback", true)

        startActivity(intent)
    }

    /**
     * Returns the child with id image if present; otherwise it returns the given view itself.
     */
    private fun retrieveTransitionView(view: View): View {
        var transitionView = view.findViewById<View>(R.id.image)

        if (transitionView == null) {
            transitionView = view
        }

        return transitionView
    }

    private fun configureViewPager(parentView: View): ViewPager {
        val viewPager: ViewPager = parentView.findViewById(R.id.photoList)
        viewPager.visibility = View.VISIBLE
        return viewPager
    }

    private fun configureTabLayout(parentView: View): TabLayout {
        val tabLayout = parentView.findViewById<TabLayout>(R.id.tabPhotoLayout)
        tabLayout.visibility = View.VISIBLE
        // The selection listener is added before setupWithViewPager creates the tabs, so it sees
        // the selection events from the first setup.
        tabLayout.addOnTabSelectedListener(getTabSelectedListener())
        val listMedia = feedback!!.metadata.mediaUrls!!
        // Example: with one image the dots row is hidden; with two or more it stays visible.
        if (listMedia.size <= 1) {
            tabLayout.visibility = View.GONE
        }
        return tabLayout
    }

    private fun getTabSelectedListener(): TabLayout.OnTabSelectedListener {
        val listener = object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.setIcon(GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, SELECTED_OPACITY))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setIcon(GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY))
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.setIcon(GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY))
            }
        }

        return listener
    }

    /**
     * Starts at index 1, so with countTabs 3 only tabs 1 and 2 get the dimmed dot; tab 0, the page
     * shown first, is not dimmed here.
     */
    private fun configureTabs(view: View, countTabs: Int) {
        val tabLayout = view.findViewById<TabLayout>(R.id.tabPhotoLayout)
        val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY)
        for (i in 1 until countTabs) {
            val tab = tabLayout.getTabAt(i)
            tab!!.icon = drawable
        }
    }

    /**
     * Builds a static map URL for a 300x200 roadmap at zoom 16 with one mid-size marker at the
     * report's latitude and longitude. The marker colour depends on whether the status is "open".
     * %7C is the percent-encoded "|" that separates the marker options, and the API key comes from
     * a string resource.
     */
    private fun generateStaticGMapUrl(): String {
        val status = feedback!!
        val color: String
        if (status.status == "open") {
            color = "0x66BB6A"
        } else {
            color = "0xB9B9BB"
        }
        val zoom = 16
        val builderurl = StringBuilder()
        builderurl.append("https://maps.googleapis.com/maps/api/staticmap?")
                .append("zoom=").append(zoom.toString())
                .append("&size=")
                .append("300x200")
                .append("&maptype=")
                .append("roadmap")
                .append("&markers=size:mid%7Ccolor:")
                .append(color)
                .append("%7Clabel:%7C")
                .append(feedback!!.latitude.toString())
                .append(",")
                .append(feedback!!.longitude.toString())
                .append("&key=").append(Sydalio.getStringNoDefaultValue(resources, R.string.google_map_api_key))
        return builderurl.toString()
    }


    /**
     * Example: status "sub" on a report the owner did not create falls through to the closed
     * label, and the same happens for any status other than "sub" or "open". An empty status also
     * shows as closed.
     */
    private fun updateStatusLabel(view: View, feedback: ServiceList) {
        if (TextUtils.isEmpty(feedback.status)) {
            view.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.close_issue_selector)
            Sydalio.setText(view.findViewById(R.id.status), Sydalio.getString(R.string.geo_report_status_closed, ""))
        } else {
            if (feedback.isOwnerCreated && feedback.status == "sub") {
                view.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.submited_issue_selector)
                Sydalio.setText(view.findViewById(R.id.status), Sydalio.getString(R.string.geo_report_status_submitted, ""))

            } else if (feedback.status == "open") {
                view.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.open_issue_selector)
                Sydalio.setText(view.findViewById(R.id.status), Sydalio.getString(R.string.geo_report_status_opened, ""))

            } else {
                view.findViewById<TextView>(R.id.status).setBackgroundResource(R.drawable.close_issue_selector)
                Sydalio.setText(view.findViewById(R.id.status), Sydalio.getString(R.string.geo_report_status_closed, ""))
            }
        }
    }

    /**
     * A missing createTime leaves the date view as inflated. A string that fails to parse is shown
     * raw after the error is logged.
     */
    private fun generateDate(view: View, feedback: ServiceList) {
        if (TextUtils.isEmpty(feedback.createTime)) return

        val at = Sydalio.getString(R.string.at_date_label, "")
        // The localized "at" label goes between single quotes so SimpleDateFormat prints it as
        // literal text between the date and the time.
        val formatter = SimpleDateFormat("MMM dd, yyyy '" + at + "' HH:mm", LocaleUtil.getLocaleCurrent())
        try {
            val date = originalFormat.parse(feedback.createTime)
            Sydalio.setText(view.findViewById(R.id.date), formatter.format(date))
        } catch (e: ParseException) {
            Timber.e(e.message, e)
            Sydalio.setText(view.findViewById(R.id.date), feedback.createTime)
        }
    }

    private fun openReportLocation() {
        // Passes the report's location object as is to LocationUtil.
        LocationUtil.openLocationOnGoogleMap(activity, feedback!!.location)
    }

    /**
     * Example: for id "42" the title becomes the localized detail title followed by " #42"; with
     * no report only the localized title is used.
     */
    private fun generateTitle(): String {
        var title = getSydaLioString(R.string.geo_report_detail_title)
        if (feedback != null) {
            title = "$title #" + feedback!!.id
        }
        return title
    }

    companion object {
        /**
         * The bundle should hold the report parcelable under "service_feedback", which onCreate
         * reads.
         */
        fun newInstance(bndl: Bundle): GeoReportDescriptionFragment {
            val fragment = GeoReportDescriptionFragment()
            fragment.arguments = bndl
            return fragment
        }
    }
}
