/*
 * Shows one icon per social media entry in a RecyclerView and passes a tapped entry to
 * socialServiceClickListener. Rows are bound only while that listener is set. The view holder
 * installs a click handler that drops taps arriving within one second of the previous tap. It also
 * picks the icon drawable by matching the entry's mediaType against the SocialType string values.
 */
package pro.theboard.common.fragments.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.lapioworks.cards.R

import pro.theboard.common.home.SocialType

class HomeSocialAdapter(val socialMedia: List<SocialMediaWrapper>) : RecyclerView.Adapter<HomeSocialAdapter.ViewHolder>() {

    companion object {
        /**
         * The number of milliseconds a tap must come after the previous one to be delivered.
         */
        private const val CLICK_RATE_DELTA: Long = 1000
    }

    var socialServiceClickListener: OnSocialServiceClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_social, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return socialMedia.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val wrapper = socialMedia[position]
        socialServiceClickListener?.apply {
            holder.bindContent(wrapper, this::onSocialServiceClick)
        }
    }

    data class SocialMediaWrapper(val mediaType: String? = "", val link: String? = "")

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val socialIcon = itemView.findViewById<ImageView>(R.id.socialIcon)
        /**
         * Starts at construction time, so the one-second window also counts from the holder's
         * creation.
         */
        private var lastClickTime = System.currentTimeMillis()

        fun bindContent(item: SocialMediaWrapper, onSocialServiceClick: (item: SocialMediaWrapper) -> Unit) {
            socialIcon.setOnClickListener {
                val clickTime = System.currentTimeMillis()
                // Every tap, delivered or not, updates lastClickTime. With lastClickTime long
                // past, taps at 0, 800 and 1700 ms deliver only the first, since 800 + 1000 is not
                // below 1700.
                if (lastClickTime + CLICK_RATE_DELTA < clickTime) {
                    onSocialServiceClick(item)
                }
                lastClickTime = clickTime
            }
            val mediaType = item.mediaType
            // An unmatched or null mediaType sets no drawable and leaves whatever image the view
            // already had.
            when {
                mediaType == SocialType.FACEBOOK.getStringValue() -> socialIcon.setImageResource(R.drawable.facebook)
                mediaType == SocialType.TWITTER.getStringValue() -> socialIcon.setImageResource(R.drawable.twitter)
                mediaType == SocialType.INSTAGRAM.getStringValue() -> socialIcon.setImageResource(R.drawable.instagram)
                mediaType == SocialType.YOUTUBE.getStringValue() -> socialIcon.setImageResource(R.drawable.youtube)
                mediaType == SocialType.LINKEDIN.getStringValue() -> socialIcon.setImageResource(R.drawable.linkedin)
            }
        }
    }

    interface OnSocialServiceClickListener {

        fun onSocialServiceClick(homeSocialSettings: SocialMediaWrapper)
    }
}
