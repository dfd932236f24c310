/*
 * Builds a share Intent from the constructor settings plus an optional stream Uri, lists the
 * activities that can handle it, and offers them in a ShareDialog. The caller sets uri and
 * userListener first, then calls shareDialog. shareDialog builds the intent, queries the package
 * manager and returns a dialog that is not yet shown. Picking an app pins the intent to that
 * package and starts it for a result under SHARE_ACTIVITY_RESULT_REQUEST_CODE.
 */
package pro.theboard.utils

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils

import com.sydalio.android.Sydalio

import io.realm.kotlin.R

import java.util.ArrayList

import pro.theboard.BoardApp
import pro.theboard.common.custom_views.dialogs.ShareDialog
import pro.theboard.common.fragments.adapter.ShareDialogAdapter

/**
 * A flags value of -1 leaves the intent's flags untouched, and subject defaults to the app name
 * resource.
 */
class ShareHelper(val action: String = Intent.ACTION_SEND, val type:String = "text/plain",
	val flags: Int = -1, val subject: String = Sydalio.getStringNoDefaultValue(BoardApp.context.resources, R.string.app_name), val message: String = "") {

	companion object {
		/**
		 * JvmField exposes the request code as a plain static field, so Java activities can match
		 * it in onActivityResult.
		 */
		@JvmField
		var SHARE_ACTIVITY_RESULT_REQUEST_CODE = 7
	}

	var uri: Uri? = null
	var userListener: ShareDialogAdapter.OnItemClickListener? = null

	fun setUriForStream(uri: Uri?) {
		this.uri = uri
	}

	/**
	 * The bitmap is written to the cache directory and the Uri of that file is kept, while null
	 * clears any stream.
	 */
	fun setBitmapForStream(bitmap: Bitmap?) {
		this.uri = if (bitmap == null) {
			null
		} else {
			val bitmapFile = GalleryMediaRetriever.saveBitmapToCacheDir(bitmap)
			GalleryMediaRetriever.retriveFileFromCacheDir(BoardApp.context, bitmapFile)
		}
	}

	/**
	 * Reads uri at call time, so setUriForStream or setBitmapForStream must run before shareDialog
	 * for the stream to be attached.
	 */
	private fun prepareIntent(): Intent {
		val shareIntent = Intent(action)
                shareIntent.setType(type)
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
		shareIntent.putExtra(Intent.EXTRA_TEXT, message)
		if(flags != -1) { shareIntent.setFlags(flags) }
		if(uri != null) { shareIntent.putExtra(Intent.EXTRA_STREAM, uri) }
		return shareIntent
	}

	fun prepareSharedApps(activity: Activity, shareIntent: Intent): ArrayList<ShareDialog.ShareAppInfo> {
		val apps: ArrayList<ShareDialog.ShareAppInfo> = arrayListOf()
		val resInfos = activity.packageManager.queryIntentActivities(shareIntent, 0)

		for (resInfo in resInfos) {
			val app = ShareDialog.ShareAppInfo()
			val name = resInfo.loadLabel(activity.packageManager).toString()
			val packageName = resInfo.activityInfo.packageName
			val icon = resInfo.loadIcon(activity.packageManager)
			// Entries with an empty label or no icon are dropped, so the list can be shorter than
			// the resolved activities.
			if (!TextUtils.isEmpty(name) && icon != null) {
				app.name = name
				app.packageName = packageName
				app.icon = icon
				apps.add(app)
			}
		}
		return apps
	}

	fun shareDialog(activity: Activity?): Dialog? {
		activity?.let {
			val activity = it
			val shareIntent = prepareIntent()
			val appList = prepareSharedApps(activity, shareIntent)
			return showDialog(activity, shareIntent, appList)
		}

		return null
	}

	private fun showDialog(activity: Activity, shareIntent: Intent, appNames: ArrayList<ShareDialog.ShareAppInfo>): Dialog {
		val dialog = ShareDialog(activity, com.lapioworks.cards.R.style.AppTheme_NoMarginDialog, appNames)
		dialog.setOnItemClickListener(object: ShareDialogAdapter.OnItemClickListener {
			override fun onItemClick(item: ShareDialog.ShareAppInfo) {
				userListener?.onItemClick(item)
				// setPackage changes the one intent shared by all items, so each later pick
				// overwrites the package of the previous one.
				shareIntent.setPackage(item.packageName)

				if (!activity.isDestroyed) {
					activity.startActivityForResult(shareIntent, SHARE_ACTIVITY_RESULT_REQUEST_CODE)
				}

				if (dialog.isShowing) {
					dialog.dismiss()
				}
			}
		})

		dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
			override fun onCancel(dialogInterface: DialogInterface) {
				dialog.dismiss()
			}
		})

		return dialog
	}
}
