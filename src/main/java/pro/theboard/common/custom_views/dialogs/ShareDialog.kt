/*
 * Shows a bottom-anchored, full-width dialog that lists share targets in a two-row grid scrolling
 * sideways. The init block sets up the window and content and creates the ShareDialogAdapter from
 * appNames. setOnItemClickListener then forwards its listener to that adapter.
 */
package pro.theboard.common.custom_views.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.google.gson.annotations.Expose
import com.lapioworks.cards.R

import pro.theboard.common.fragments.adapter.ShareDialogAdapter

class ShareDialog(context: Context, themeResId: Int, val appNames: List<ShareAppInfo>) : Dialog(context, themeResId) {

    private var adapter: ShareDialogAdapter? = null

    init {
        // Window features must be requested before content is added, so this call comes before
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        addContentView(inflateView(), layoutParams)
    }

    fun setOnItemClickListener(listener: ShareDialogAdapter.OnItemClickListener) {
        // adapter is assigned in inflateView during init, so it is set once the constructor
        // returns.
        adapter!!.setOnItemClickListener(listener)
    }


    private fun inflateView(): View {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.dialog_share, null)
        val tvTitle: TextView = view.findViewById(android.support.v4.R.id.title)
        Sydalio.setText(tvTitle, Sydalio.getString(R.string.share_title, ""));

        val recyclerView = view.findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.recycleView)
        // With HORIZONTAL orientation, the span count of 2 means two rows, so five apps fill three
        // columns.
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager

        adapter = ShareDialogAdapter(appNames)
        recyclerView.adapter = adapter
        return view
    }

    class ShareAppInfo {
        @Expose
        var packageName: String? = null
        @Expose
        var name: String? = null
        @Expose
        var icon: Drawable? = null
    }
}
