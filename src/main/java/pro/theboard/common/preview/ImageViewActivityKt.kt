/*
 * Launches the image preview with the given bundle as its extras, adding the transition options
 * when they are given. The for-result variant passes the activity's RESULT_CODE as the request
 * code, so the caller receives the last shown position under that code. The default empty bundle
 * carries neither key, so the activity sets up no view.
 */
@file:JvmName("ImageViewActivityKt")

package pro.theboard.common.preview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat

fun Activity.startPreviewActivity(options: ActivityOptionsCompat? = null, bndl: Bundle = Bundle.EMPTY) {
    val intent = Intent(this, ImageViewActivity::class.java)
    intent.putExtras(bndl)
    if (options != null) {
        this.startActivity(intent, options.toBundle())
    } else {
        this.startActivity(intent)
    }
}

fun Activity.startPreviewActivityForResult(options: ActivityOptionsCompat? = null, bndl: Bundle = Bundle.EMPTY) {
    val intent = Intent(this, ImageViewActivity::class.java)
    intent.putExtras(bndl)
    if (options != null) {
        this.startActivityForResult(intent, ImageViewActivity.RESULT_CODE, options.toBundle())
    } else {
        this.startActivityForResult(intent, ImageViewActivity.RESULT_CODE)
    }
}
