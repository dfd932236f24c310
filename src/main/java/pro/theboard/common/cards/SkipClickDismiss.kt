/*
 * Dialog click listener that only dismisses the dialog; a null dialog throws.
 */
package pro.theboard.common.cards

import android.content.DialogInterface

internal object SkipClickDismiss : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss();
    }
}
