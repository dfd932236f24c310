/*
 * RecyclerView adapter over a list of CardWrapper, each converted from a network Card and
 * convertible back to one. The view type comes from the orientation setting and the first image's
 * orientation. onCreateViewHolder inflates one of four layouts. onBindViewHolder wires clicks
 * (gated by isClickable) to cardsActionListener, delegates to the holder's bind, then loads the
 * first image with Picasso. HorizontalViewHolder builds a CardGenerator once per card and stores
 * it in CardWrapper.tag, which generateAnswer reads later. CardWrapper equality is by id alone,
 * which drives deduplication and lookups. addGenerator must run before holders are created,
 * because the observer is handed to each holder at creation.
 */
package pro.theboard.common.cards.list

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList

import pro.theboard.common.cards.generator.CardGenerator
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.layout.HorizontalContentBlockCreator
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.CardType
import pro.theboard.network.data.models.cards.Category
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.network.data.models.cards.content.info.video.VideoBlock
import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.inflate
import pro.theboard.utils.extensions.parseToShortFormat

class CardsAdapter(context: Context?) : RecyclerView.Adapter<CardsAdapter.ViewHolder>() {

    companion object {

        /**
         * Alpha values on the 0–255 scale, applied to the page-indicator dot drawable.
         */
        private val SELECTED_OPACITY = 255
        private val UNSELECTED_OPACITY = 120


    }

    private var orientation: Int = 0
    private var contentObserver: ContentObserver? = null
    /**
     * notifyDataSetChanged makes every row recompute getItemViewType, so rows are rebuilt with
     * holders of the new type.
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        notifyDataSetChanged()
    }

    /**
     * Holders capture the observer when they are created; holders that already exist keep the one
     * passed before.
     */
    fun addGenerator(contentObserver: ContentObserver?) {
        this.contentObserver = contentObserver
    }

    /**
     * Builds the answers collected by the generator of the card at the given position
     */
    fun generateAnswer(position: Int): ArrayList<ContentBlockAnswer>? {
        // The tag is set only in HorizontalViewHolder.bind, so this returns null for positions
        // past the end and for cards never bound in a horizontal holder.
        return if (position < cards.size && cards[position].tag != null) {
            val builder = cards[position].tag as CardGenerator

            builder.build()
        } else {
            null
        }
    }

    fun removeItemById(id: Int) {
        // Removes only the first card with the id. The break stops the loop from indexing past the
        // now shorter list.
        for (index in 0 until cards.size) {
            val existedItem = cards[index]
            if (existedItem.id == id) {
                cards.remove(existedItem)
                notifyItemRemoved(index)
                break
            }
        }
    }

    fun removeItem(position: Int){
        // Positions at or past the end are ignored.
        if (position < cards.size){
            cards.removeAt(position)
            notifyItemRemoved(position)
        }

    }

    /**
     * Ordinals serve as the view type ints. onCreateViewHolder and onBindViewHolder map them back
     * through Type.values(), so the order of constants defines that mapping.
     */
    enum class Type() {
        HORIZONTAL(),
        HORIZONTAL_SMALL(),
        HORIZONTAL_EMPTY(),
        VERTICAL();
    }

    /**
     * One formatter is shared by all holders for parsing and formatting card dates. The pattern
     * expects a numeric zone offset such as +0000.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
    /**
     * Width is the screen width minus two margins, and the height is two thirds of it. Example:
     * 1080 px width and 16 px margin give 1048, then 698. A null context gives 0. It is computed
     * on first use by a HORIZONTAL_SMALL holder.
     */
    private val imageSmallHeight by lazy {
        context?.let { it ->
            val imageSmallWidth: Float = it.resources.displayMetrics.widthPixels -
                    it.resources.getDimension(R.dimen.application_margin) * 2
            (imageSmallWidth * 2 / 3).toInt()
        } ?: 0
    }

    override fun getItemViewType(position: Int): Int {

        val item = cards[position]

        // 1 is the vertical list orientation
        if (orientation == 1){
            return CardsAdapter.Type.VERTICAL.ordinal
        }

        // Only the first image decides the type. "horizontal" gives HORIZONTAL_SMALL; "vertical",
        // any other value or a null orientation gives HORIZONTAL; no images gives
        // HORIZONTAL_EMPTY.
        val images = item.imagesBlocks
        if (images.isNullOrEmpty()) {
            return CardsAdapter.Type.HORIZONTAL_EMPTY.ordinal
        }

        return if (images[0].data?.orientation == "horizontal") {
            CardsAdapter.Type.HORIZONTAL_SMALL.ordinal
        } else if (images[0].data?.orientation == "vertical") {
            CardsAdapter.Type.HORIZONTAL.ordinal
        } else {
            CardsAdapter.Type.HORIZONTAL.ordinal
        }
    }

    /**
     * Read when a click happens, not at bind time, so toggling it takes effect without rebinding.
     */
    var isClickable: Boolean = true
    var cardsActionListener: OnCardActionClickListener? = null

    interface OnCardActionClickListener {
        fun onShareClick(card: CardWrapper)
        fun onSkipClick(card: CardWrapper)
        fun onSaveClick(card: CardWrapper)
        fun onCardsClick(card: CardWrapper, viewHolder: CardsAdapter.ViewHolder)
        fun onPlayClick(card: CardWrapper)
    }

    /**
     * Backing list. Its contains, indexOf and remove calls compare CardWrapper by id only.
     */
    private val cards = ArrayList<CardWrapper>()

    override fun onCreateViewHolder(container: ViewGroup, type: Int): CardsAdapter.ViewHolder {
        return when (Type.values()[type]) {
            Type.VERTICAL -> {
                VerticalViewHolder(container.inflate(R.layout.card_vertical_item))
            }
            Type.HORIZONTAL -> {
                // The parent's layoutParams height may be a MATCH_PARENT or WRAP_CONTENT constant
                // (negative). HorizontalViewHolder applies the height only when it is 0 or more.
                HorizontalViewHolder(container.inflate(R.layout.card_horizontal_item),
                        container.layoutParams.height, contentObserver)
            }
            Type.HORIZONTAL_EMPTY -> {
                HorizontalViewHolder(container.inflate(R.layout.card_horizontal_empty_item),
                        container.layoutParams.height, contentObserver)
            }
            Type.HORIZONTAL_SMALL -> {
                HorizontalViewHolder(container.inflate(R.layout.card_horizontal_small_item),
                        imageSmallHeight, contentObserver)
            }
        }
    }

    fun getItem(position: Int): CardWrapper? {
        return if (position < cards.size) cards[position] else null
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * Listeners are replaced on every bind, so a recycled holder always acts on the item it
     * currently shows.
     */
    override fun onBindViewHolder(viewHolder: CardsAdapter.ViewHolder, position: Int) {
        val item = cards[position]

        viewHolder.actionShare?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isClickable)
                    cardsActionListener?.onShareClick(item)
            }
        })

        viewHolder.actionSave?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isClickable)
                    cardsActionListener?.onSaveClick(item)
            }
        })

        viewHolder.actionSkip?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isClickable)
                    cardsActionListener?.onSkipClick(item)
            }
        })

        viewHolder.cardContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The first click marks the card seen and rebinds this position, which hides the
                // new label.
                if (isClickable) {
                    cardsActionListener?.onCardsClick(item, viewHolder)
                    if (!item.seen) {
                        item.seen = true
                        notifyItemChanged(position)
                    }
                }
            }
        })

        viewHolder.playBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isClickable)
                    cardsActionListener?.onPlayClick(item)
            }
        })

        // The type is recomputed from the item. The cast relies on the holder having been created
        // for that same type.
        val itemViewType = getItemViewType(position)
        when (Type.values()[itemViewType]) {
            Type.VERTICAL -> bindVerticalView(viewHolder as VerticalViewHolder, item)
            else -> bindHorizontalView(viewHolder as HorizontalViewHolder, item, itemViewType)
        }
        // The first image goes into imageHolder with no progress bar attached.
        if (!item.imagesBlocks.isNullOrEmpty()) {
            loadImage(viewHolder.imageHolder, null, item.imagesBlocks[0].data?.url)
        }
    }


    private fun loadImage(imageView: ImageView?, progressBar: ProgressBar?, url: String?) {
        if (!url.isNullOrEmpty() && imageView != null) {
            // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4. fit() defers loading
            // until the ImageView has a size.
            Picasso.get()
                    .load(url)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerInside()
                    .into(imageView, object : Callback {
                        // The progress bar is hidden whether the load succeeds or fails.
                        override fun onSuccess() {
                            progressBar?.visibility = View.GONE
                        }

                        override fun onError(ex: Exception) {
                            progressBar?.visibility = View.GONE
                        }
                    })
        }
    }

    private fun bindHorizontalView(viewHolder: HorizontalViewHolder, item: CardWrapper, typeLayout: Int) {
        viewHolder.bind(item, sdf, typeLayout)
    }

    private fun configureTabLayout(tabLayout: TabLayout?, count: Int) {
        // The listener is stored in the TabLayout's tag, so it is added only once per TabLayout
        // even if this runs again on each bind. With one page or none, the tabs are hidden.
        tabLayout?.visibility = View.VISIBLE

        if (tabLayout?.tag == null) {
            val selectedListener = getTabSelectedListener()
            tabLayout?.addOnTabSelectedListener(selectedListener)

            tabLayout?.tag = selectedListener
        }

        if (count <= 1) {
            tabLayout?.visibility = View.GONE
        }
    }

    private fun getTabSelectedListener(): TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
        return object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            /**
             * A reselected tab gets the dimmed dot, the same as an unselected one.
             */
            override fun onTabReselected(tab: TabLayout.Tab?) {
                tab?.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, SELECTED_OPACITY)
            }
        }
    }

    private fun configureTabs(tabPhotoLayout: TabLayout?, count: Int) {
        val imagePageIndicator = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY)
        // Dims tabs from index 1 upward and leaves tab 0's icon untouched.
        for (i in 1 until count) {
            tabPhotoLayout?.getTabAt(i)?.icon = imagePageIndicator
        }
    }


    private fun bindVerticalView(viewHolder: VerticalViewHolder, item: CardWrapper) {
        viewHolder.bind(item, sdf, 0)
    }

    /**
     * Every view lookup is nullable because the four layouts hold different subsets of these ids.
     */
    open class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleContailer: ViewGroup? = view.findViewById(R.id.titleContailer)
        val cardContainer: ViewGroup? = view.findViewById(R.id.cardContainer)
        val title: TextView? = view.findViewById(R.id.titleQuestion)
        val description: TextView? = view.findViewById(pro.theboard.hyvinka.R.id.description)
        val actionShare: ImageView? = view.findViewById(R.id.actionShare)
        val actionSave: ImageView? = view.findViewById(R.id.actionSave)
        val actionSkip: ImageView? = view.findViewById(R.id.actionSkip)
        val pollLabel: TextView? = view.findViewById(R.id.pollLabel)
        val additionalInfo: TextView? = view.findViewById(R.id.additionalInfo)
        val expirationDate: TextView? = view.findViewById(R.id.expirationDate)
        val newLabel: View? = view.findViewById(R.id.newLabel)
        val playBtn: MaterialButton? = view.findViewById(R.id.playBtn)
        val expirationIcon: ImageView? = view.findViewById(R.id.expirationIcon)
        val imageHolder: ImageView? = view.findViewById(R.id.imageHolder)
        val imagesContainer: ViewGroup? = view.findViewById(R.id.imagesContainer)

        init {
            // Forces the item width to the screen width minus two margins, the same width
            // imageSmallHeight is derived from.
            val width = view.context.resources.displayMetrics.widthPixels -
                    view.context.resources.getDimension(R.dimen.application_margin) * 2
            view.layoutParams.width = width.toInt()
        }

        open fun bind(item: CardWrapper, sdf: SimpleDateFormat, typeLayout: Int) {
            title?.let { Sydalio.setText(it, item.title) }

            val category = item.category
            // A null or empty category hides the line entirely instead of leaving blank space.
            if (category.isNullOrEmpty()) {
                additionalInfo?.visibility = View.GONE
            } else {
                additionalInfo?.visibility = View.VISIBLE
                additionalInfo?.let { Sydalio.setText(it, item.category) }
            }

            // answer date for answered cards, otherwise the end of the period
            val expiredDate: String = if (item.results?.status == CardStatisticStatus.NEVER) {
                sdf.parseToShortFormat(item.results?.created_at)
            } else {
                sdf.parseToShortFormat(item.periodEnd)
            }

            // True when a non-empty periodEnd lies before now. A non-empty periodEnd that does not
            // match the pattern makes parse throw ParseException.
            val endDate = if (TextUtils.isEmpty(item.periodEnd)) {
                false
            } else {
                sdf.parse(item.periodEnd).before(Date())
            }

            // Precedence: answered date first, then the expired notice, then the plain end date
            // with its icon. With none of these, INVISIBLE keeps the space reserved.
            if (item.results?.status == CardStatisticStatus.NEVER && expiredDate.isNotEmpty()) {
                expirationDate?.let { Sydalio.setText(it, "${Sydalio.getString(R.string.detail_card_answered_at_hint, "")}: ${sdf.parseToShortFormat(item.results?.created_at)}") }
                expirationDate?.visibility = View.VISIBLE
                expirationIcon?.visibility = View.GONE
            } else if (endDate) {
                expirationDate?.let { Sydalio.setText(it, "${Sydalio.getString(R.string.detail_card_already_expired_label_title, "")}: ${sdf.parseToShortFormat(item.periodEnd)}") }
                expirationDate?.visibility = View.VISIBLE
                expirationIcon?.visibility = View.GONE
            } else if (expiredDate.isNotEmpty()) {
                expirationDate?.let { Sydalio.setText(it, expiredDate) }
                expirationDate?.visibility = View.VISIBLE
                expirationIcon?.visibility = View.VISIBLE
            } else {
                expirationDate?.visibility = View.INVISIBLE
                expirationIcon?.visibility = View.INVISIBLE
            }


            if (item.seen) {
                newLabel?.visibility = View.GONE
            } else {
                newLabel?.visibility = View.VISIBLE
            }
            // Asks the title container to measure again after its texts changed.
            titleContailer?.requestLayout()
        }

        protected open fun setupColorScheme(item: CardWrapper) {
            // Black is used on image-less cards and white when an image lies behind the content.
            val colorScheme = if (item.imagesBlocks.isNullOrEmpty()) Color.BLACK else Color.WHITE
            expirationDate?.setTextColor(colorScheme)

            expirationIcon?.setColorFilter(colorScheme, PorterDuff.Mode.SRC_IN)
            actionShare?.setColorFilter(colorScheme, PorterDuff.Mode.SRC_IN)
            actionSave?.setColorFilter(colorScheme, PorterDuff.Mode.SRC_IN)
            actionSkip?.setColorFilter(colorScheme, PorterDuff.Mode.SRC_IN)
        }
    }

    class VerticalViewHolder(view: View) : ViewHolder(view) {

        /**
         * The play button is always hidden here, and the image area shows only when the card has
         * images.
         */
        override fun bind(item: CardWrapper, sdf: SimpleDateFormat, typeLayout: Int) {
            super.bind(item, sdf, typeLayout)

            setupColorScheme(item)

            playBtn?.visibility = View.GONE
            if (item.imagesBlocks.isNullOrEmpty()) {
                imagesContainer?.visibility = View.GONE
            } else {
                imagesContainer?.visibility = View.VISIBLE
            }

        }

        override fun setupColorScheme(item: CardWrapper) {
            super.setupColorScheme(item)

            val colorScheme = if (item.imagesBlocks.isNullOrEmpty()) Color.BLACK else Color.WHITE
            // Extends the base scheme to the text views, which the base method leaves alone.
            additionalInfo?.setTextColor(colorScheme)
            title?.setTextColor(colorScheme)
            description?.setTextColor(colorScheme)


        }

        private fun formatAdditionalInfo(additionalInfo: TextView?, item: CardWrapper) {
            additionalInfo?.let { Sydalio.setText(it, item.category) }
        }

    }


    /**
     * The default of -1 for imageSmallHeight means no height override; bind applies only values of
     * 0 or more.
     */
    class HorizontalViewHolder(view: View,
                               private val imageSmallHeight: Int = -1,
                               private val contentObserver: ContentObserver?) : ViewHolder(view) {

        val contentBlockContainer: ViewGroup? = view.findViewById(R.id.contentBlockContainer)

        override fun bind(item: CardWrapper, sdf: SimpleDateFormat, typeLayout: Int) {
            super.bind(item, sdf, typeLayout)

            setupColorScheme(item)

            // Hides skip and the description once results exist. The description check just below
            // then decides its final visibility from the text alone.
            if (item.results != null) {
                actionSkip?.visibility = View.INVISIBLE
                description?.visibility = View.GONE
            } else {
                actionSkip?.visibility = View.VISIBLE
                description?.visibility = View.VISIBLE
            }

            if (item.description.isNullOrEmpty()) {
                description?.visibility = View.GONE
                description?.text
            } else {
                description?.visibility = View.VISIBLE
                description?.let { Sydalio.setText(it, item.description) }
            }

            // Poll cards show white text on the application color and a question count. Their
            // content block area is made invisible but keeps its space.
            if (item.type == CardType.POLL.typeString) {
                expirationDate?.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(expirationDate.context, android.R.color.white)))
                expirationIcon?.setColorFilter(ContextCompat.getColor(expirationIcon.context, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
                actionSkip?.setColorFilter(ContextCompat.getColor(actionSkip.context, android.R.color.white), PorterDuff.Mode.SRC_ATOP)

                pollLabel?.visibility = View.VISIBLE

                additionalInfo?.setTextColor(Color.WHITE)
                title?.setTextColor(Color.WHITE)
                description?.setTextColor(Color.WHITE)
                cardContainer?.setBackgroundResource(R.color.application_color)

                if (!item.contentBlocks.isNullOrEmpty()) {
                    // Example: 3 content blocks give the label "3 question".
                    pollLabel?.let { Sydalio.setText(it, "${item.contentBlocks.size} question") }
                }

                contentBlockContainer?.visibility = View.INVISIBLE
            } else {
                // These colors overwrite what setupColorScheme just set: black icons only on
                // HORIZONTAL_EMPTY, white otherwise.
                if (typeLayout != Type.HORIZONTAL_EMPTY.ordinal) {
                    expirationDate?.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(expirationDate.context, android.R.color.white)))
                    expirationIcon?.setColorFilter(ContextCompat.getColor(expirationIcon.context, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
                    actionSkip?.setColorFilter(ContextCompat.getColor(actionSkip.context, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
                } else {
                    expirationDate?.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(expirationDate.context, android.R.color.black)))
                    expirationIcon?.setColorFilter(ContextCompat.getColor(expirationIcon.context, android.R.color.black), PorterDuff.Mode.SRC_ATOP)
                    actionSkip?.setColorFilter(ContextCompat.getColor(actionSkip.context, android.R.color.black), PorterDuff.Mode.SRC_ATOP)
                }

                // Text is white only on HORIZONTAL (image behind it); HORIZONTAL_SMALL and
                // HORIZONTAL_EMPTY use black.
                if (typeLayout != Type.HORIZONTAL.ordinal) {
                    title?.setTextColor(Color.BLACK)
                    additionalInfo?.setTextColor(Color.BLACK)
                    description?.setTextColor(Color.BLACK)
                } else {
                    title?.setTextColor(Color.WHITE)
                    additionalInfo?.setTextColor(Color.WHITE)
                    description?.setTextColor(Color.WHITE)
                }

                cardContainer?.setBackgroundResource(android.R.color.white)

                pollLabel?.visibility = View.INVISIBLE

                contentBlockContainer?.visibility = View.VISIBLE
            }

            // Parent-height values passed for HORIZONTAL and HORIZONTAL_EMPTY are skipped when
            // they are negative layout constants.
            if (imageSmallHeight >= 0) {
                imagesContainer?.layoutParams?.height = imageSmallHeight
                imagesContainer?.requestLayout()
            }

            playBtn?.visibility = if (item.videoBlocks.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            contentBlockContainer?.apply {
                // The container is cleared on every bind. The generator cached in tag is reused,
                // so a card's generator (the one generateAnswer builds from) survives recycling.
                removeAllViews()

                val contentBlockInstance = if (item.tag != null) {
                    item.tag as CardGenerator
                } else {
                    CardGenerator(context, contentObserver, HorizontalContentBlockCreator()).also {
                        // For CARD type with controls to show, controls are bound. Any other
                        // non-poll card binds its content blocks with the bundle. Poll cards bind
                        // neither, but the generator is still cached and generated.
                        val needToShowControls: Boolean = defineControlVisibility(item)
                        val bundle = Bundle().apply {
                            // When several statistics carry an average, the last non-empty one
                            // wins, because each putString overwrites the key.
                            item.results?.let { results ->
                                putInt("card_res_stats", results.status.ordinal)
                                results.statistics?.let { statistics ->
                                    for (element in statistics) {
                                        if (!element.value.avg_value.isNullOrEmpty()) {
                                            putString("card_res_avg", element.value.avg_value)
                                        }
                                    }
                                }
                            }
                            // The holder's view type ordinal is passed on, so the generator can
                            // tell which of the four layouts it sits in.
                            putInt("card_image_source", itemViewType)
                        }
                        if (item.type != CardType.POLL.typeString) {
                            if (needToShowControls && item.type == CardType.CARD.typeString) {
                                it.bindControls(item.controls, contentObserver, needToShowControls)
                            } else {
                                it.bindContentBlocks(item.contentBlocks, bundle)
                            }
                        }
                        item.tag = it
                    }
                }

                addView(contentBlockInstance.generate())
            }
        }

        private fun defineControlVisibility(item: CardWrapper): Boolean {
            // Example: one content block gives false; null, zero or two blocks give true.
            return item.contentBlocks == null || item.contentBlocks.size != 1
        }
    }

    fun getCards(): ArrayList<Card> {
        val list = arrayListOf<Card>()
        val size = cards.size
        for (index in 0 until size) {
            // Each wrapper is converted back. tag and sendSeenRquest are not carried into Card.
            list.add(cards[index].convertIntoCard())
        }

        return list
    }

    fun clear() {
        // The count is read before clearing, because itemCount is 0 afterwards.
        val itemCount = itemCount
        cards.clear()
        notifyItemRangeRemoved(0, itemCount)
    }

    fun addCards(cards: List<Card>?, needClear: Boolean = false) {
        val list = arrayListOf<CardWrapper>()
        // A null incoming list is treated as empty.
        cards?.let {
            it.forEach {
                list.add(it.convertForCardAdapter())
            }
        }

        // Cards are added when at least one incoming id is new, or when the current size equals
        // the incoming size (the same cards again, shown afresh when needClear is set). Cards
        // already held are not appended again. A subset of known ids of a different size is
        // ignored unless needClear is set, which replaces the list.
        if (!this@CardsAdapter.cards.containsAll(list) || this@CardsAdapter.cards.size == list.size || needClear) {
            if (needClear) {
                clear()
            }

            // Incoming cards whose id is already held are skipped. The filter is evaluated before
            // addAll, so duplicate ids within the incoming list are all added.
            this@CardsAdapter.cards.addAll(list.filterNot { this@CardsAdapter.cards.contains(it) })

            // A full refresh is used instead of range notifications.
            notifyDataSetChanged()
        }
    }

    fun getCardItem(position: Int): CardWrapper? {
        return if (position < cards.size) {
            cards[position]
        } else null
    }

    fun findItemById(id: String): CardWrapper? {
        cards.forEach {
            // The Int id is compared as a string. For example "42" matches id 42 and "042" does
            // not; case-insensitivity has no effect on digits.
            if (it.id.toString().equals(id, true)) {
                return it
            }
        }
        return null
    }

    fun indexOfItem(item: CardWrapper?): Int {
        // indexOf matches by id, so any wrapper with the same id finds the held one.
        return if (item != null) cards.indexOf(item) else -1
    }

    /**
     * f is the first index and count the last index, inclusive. Example: f 2, count 4 checks 2, 3
     * and 4; count below f checks nothing. count must be below cards.size or indexing throws. Only
     * cards not yet flagged are returned, and they are flagged here, so each card is returned at
     * most once.
     */
    fun markItemRangeAsSeen(f: Int, count: Int): List<CardWrapper> {
        val rangeToBeMarked = LinkedList<CardWrapper>()
        if (f < cards.size && f >= 0) {
            if (f == count && !cards[f].sendSeenRquest) {
                cards[f].sendSeenRquest = true
                rangeToBeMarked.add(cards[f])

                return rangeToBeMarked
            }

            for (index in f..count) {
                val cur = cards[index]
                if (!cur.sendSeenRquest) {
                    rangeToBeMarked.add(cur)

                    cur.sendSeenRquest = true
                }
            }
        }
        return rangeToBeMarked
    }

    /**
     * equals and hashCode are overridden to use id only, so two wrappers with the same id count as
     * the same card however their other fields differ. sendSeenRquest starts equal to seen, so
     * cards already seen are never returned by markItemRangeAsSeen.
     */
    data class CardWrapper(
            val title: String? = "",
            val periodEnd: String? = "",
            val description: String? = "",
            val id: Int = -1,
            val mandatoryToResponse: Boolean = false,
            var seen: Boolean = false,
            val periodStart: String? = "",
            val type: String? = "",
            val contentBlocks: ArrayList<ContentBlock>?,
            val controls: ArrayList<Control>?,
            val results: CardResponse?,
            val canBeSaved: Boolean = true,
            val canBeShared: Boolean = true,
            val category: String? = "",
            val imagesBlocks: ArrayList<ImageBlock>?,
            val videoBlocks: ArrayList<VideoBlock>?,
            var tag: Any? = null,
            var sendSeenRquest: Boolean = seen
            ) {
        override fun hashCode(): Int {
            return id
        }

        override fun equals(other: Any?): Boolean {
            if (other is CardWrapper) {
                return other.id == this.id
            }
            return false
        }
    }

}

/**
 * The category string is wrapped in a Category with only its name set.
 */
fun CardsAdapter.CardWrapper.convertIntoCard(): Card {
    return Card(
        canBeSaved = this.canBeSaved,
        canBeShared = this.canBeShared,
        category = Category(name = this.category),
        description = this.description,
        id = this.id,
        mandatoryToResponse = this.mandatoryToResponse,
        periodEnd = this.periodEnd,
        periodStart = this.periodStart,
        seen = this.seen,
        title = this.title,
        type = this.type,
        contentBlocks = this.contentBlocks,
        controls = this.controls,
        results = this.results,
        imageContent = this.imagesBlocks,
        videoContent = this.videoBlocks
    )
}

/**
 * tag starts null and sendSeenRquest follows seen. A null category gives a null category string.
 */
fun Card.convertForCardAdapter(): CardsAdapter.CardWrapper {
    return CardsAdapter.CardWrapper(
            title = this.title,
            periodEnd = this.periodEnd,
            description = this.description,
            id = this.id,
            mandatoryToResponse = this.mandatoryToResponse,
            seen = this.seen,
            periodStart = this.periodStart,
            type = this.type,
            contentBlocks = this.contentBlocks,
            controls = this.controls,
            results = this.results,
            canBeSaved = this.canBeSaved,
            canBeShared = this.canBeShared,
            category = this.category?.name,
            imagesBlocks = this.imageContent,
            videoBlocks = this.videoContent
    )
}
