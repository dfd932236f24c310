/*
 * Lists Open311 service settings in a RecyclerView, one service name per row, and reports a tapped
 * row's service object to the listener from setOnItemClickListener. setCollection appends services
 * to a list created on first use. Rows are inflated with the inflater built from the constructor's
 * context.
 */
package pro.theboard.common.fragments.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.util.LinkedList

import kotlin.properties.Delegates

import pro.theboard.network.data.models.settings.Open311ServiceSetting

class GeoServicesAdapter constructor(context: Context) : RecyclerView.Adapter<GeoServicesAdapter.ViewHolder>() {

    private val services by lazy { LinkedList<Open311ServiceSetting>() }
    /**
     * The notNull delegate throws if read before assignment, and the init block assigns it at
     * construction.
     */
    private var inflater: LayoutInflater by Delegates.notNull()
    private var clickListener: OnItemClickListener? = null

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int = services.size

    override fun onBindViewHolder(holder: GeoServicesAdapter.ViewHolder, position: Int) {
        val service = services[position]

        if (!TextUtils.isEmpty(service.name)) {
            Sydalio.setText(holder.serviceName!!, service.name)
        } else {
            // Names that are null or empty get a fixed fallback label.
            Sydalio.setText(holder.serviceName!!, "FutureDialog ")
        }
        // The listener is replaced on every bind and captures this position's service, so a
        // recycled row reports its current item.
        holder.serviceName!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onItemClick(service)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GeoServicesAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.item_geo_report_service, parent, false)
        return GeoServicesAdapter.ViewHolder(view)
    }

    fun setOnItemClickListener(clickListener: OnItemClickListener) {
        this.clickListener = clickListener
    }

    interface OnItemClickListener {

        fun onItemClick(service: Open311ServiceSetting)
    }

    fun setCollection(services: List<Open311ServiceSetting>) {
        // Appends to any services already held rather than replacing them.
        this.services.addAll(services)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var serviceName: TextView? = null

        init {
            serviceName = itemView.findViewById(R.id.serviceName)
        }
    }
}
