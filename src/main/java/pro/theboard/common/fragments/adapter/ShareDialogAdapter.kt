/*
 * Lists share targets in a RecyclerView, one row per entry of appNames, each row showing the app's
 * icon and name. Rows are inflated from the share_item layout and bound by position. A tap on a
 * row passes that row's entry to the single registered click listener; taps made before a listener
 * is set are dropped.
 */
package pro.theboard.common.fragments.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.custom_views.dialogs.ShareDialog

/**
 * An adapter that provides layout of share dialog items
 */
class ShareDialogAdapter(val appNames: List<ShareDialog.ShareAppInfo>) : RecyclerView.Adapter<ShareDialogAdapter.ViewHolder>() {
    /**
     * Only one listener is kept; setting another replaces it.
     */
    private var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.share_item, parent, false))
    }

    override fun getItemCount(): Int {
        return appNames.size
    }

    override fun onBindViewHolder(holder: ViewHolder,
                                  position: Int) {
        val network = appNames[position]
        // The click handler is replaced at every bind, so a recycled row reports the entry it
        // currently shows.
        holder.view!!.setOnClickListener {
            actionClick(network)
        }
        // The text is set through Sydalio, not directly, so the share item's title goes through
        // that library.
        Sydalio.setText(holder.name!!, network.name)
        holder.icon!!.setImageDrawable(network.icon)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    private fun actionClick(network: ShareDialog.ShareAppInfo) {
        listener?.onItemClick(network)
    }

    interface OnItemClickListener {
        fun onItemClick(item: ShareDialog.ShareAppInfo)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The fields are nullable, but binding dereferences them with !!, so share_item must
         * contain views with the ids icon and title or binding throws.
         */
        var view: View? = itemView
        var icon: ImageView? = itemView.findViewById(R.id.icon)
        var name: TextView? = itemView.findViewById(R.id.title)
    }
}
