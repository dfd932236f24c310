/*
 * Deprecated helpers that share content through the app's own ShareDialog instead of the system
 * chooser. Each builds an ACTION_SEND intent, asks the package manager which activities can handle
 * it, and turns those with a label and an icon into ShareAppInfo entries. When the user picks an
 * entry, the same intent is targeted at that package and started, as long as the activity is not
 * destroyed, and the dialog is dismissed. The image variant caches the bitmap, attaches it as a
 * stream and shows the dialog itself; the text variant notifies a listener of the choice and
 * returns the dialog unshown.
 */
package pro.theboard.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lapioworks.cards.R;

import java.util.ArrayList;
import java.util.List;

import pro.theboard.common.custom_views.dialogs.ShareDialog;

@Deprecated
public class ShareUtil {

    /**
     * Receives the shared title and the chosen app's label before the share intent is started.
     */
    public interface OnShareListener {
        void onShare(String title, String appName);
    }

    public static void shareImageBitmapWithCustomDialog(final Activity activity, Bitmap imageBitmap, String description, String title) {
        //Apply image to share
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The bitmap is first written to the cache directory, and whatever is returned for that
        // cached file is attached as the stream.
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                GalleryMediaRetriever.retriveFileFromCacheDir(
                        activity, GalleryMediaRetriever.saveBitmapToCacheDir(imageBitmap)));

        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.setType("image/png");

        // Must come after setType, because the list of matching activities depends on the intent's
        // MIME type.
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        final List<ShareDialog.ShareAppInfo> shareAppInfoList = new ArrayList<>();
        for (ResolveInfo info : resInfo) {

            ShareDialog.ShareAppInfo item = new ShareDialog.ShareAppInfo();

            String appName = info.loadLabel(activity.getPackageManager()).toString();
            String packageName = info.activityInfo.packageName;
            Drawable icon = info.loadIcon(activity.getPackageManager());

            // Entries without a label or icon are left out, so the dialog may list fewer apps than
            // matched, or none.
            if (TextUtils.isEmpty(appName) || icon == null) {
                continue;
            }

            item.setName(appName);
            item.setPackageName(packageName);
            item.setIcon(icon);

            shareAppInfoList.add(item);
        }

        final ShareDialog dialog = new ShareDialog(activity, R.style.AppTheme_NoMarginDialog, shareAppInfoList);
        dialog.setOnItemClickListener(selectedApp -> {
            // The intent is shared by all clicks, so each click replaces the target package set by
            // the previous one.
            shareIntent.setPackage(selectedApp.getPackageName());

            // The click may arrive after the activity has been destroyed, and then no share is
            // started.
            if (activity != null && !activity.isDestroyed()) {
                activity.startActivity(shareIntent);
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(dialog1 -> dialog.dismiss());

        dialog.show();
    }

    /**
     * The dialog is not shown here; the caller must call show() on the returned Dialog.
     */
    public static Dialog shareWithCustomDialog(final Activity activity, final String description, final String title, OnShareListener listener) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);

        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        final List<ShareDialog.ShareAppInfo> shareAppInfoList = new ArrayList<>();
        for (ResolveInfo info : resInfo) {

            ShareDialog.ShareAppInfo item = new ShareDialog.ShareAppInfo();

            String appName = info.loadLabel(activity.getPackageManager()).toString();
            String packageName = info.activityInfo.packageName;
            Drawable icon = info.loadIcon(activity.getPackageManager());

            if (TextUtils.isEmpty(appName) || icon == null) {
                continue;
            }
            item.setName(appName);
            item.setPackageName(packageName);
            item.setIcon(icon);

            shareAppInfoList.add(item);
        }

        final ShareDialog dialog = new ShareDialog(activity, R.style.AppTheme_NoMarginDialog, shareAppInfoList);
        dialog.setOnItemClickListener(selectedApp -> {
            shareIntent.setPackage(selectedApp.getPackageName());

            // The listener is called before the share activity starts.
            if (listener != null) {
                listener.onShare(title, selectedApp.getName());
            }

            if (activity != null && !activity.isDestroyed()) {
                activity.startActivity(shareIntent);
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(dialog1 -> dialog.dismiss());

        return dialog;
    }

}
