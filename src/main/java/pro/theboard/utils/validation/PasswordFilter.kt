/*
 * Input filter that strips whitespace from text typed or pasted into a field.
 */
package pro.theboard.utils.validation

import android.text.InputFilter
import android.text.Spanned

class PasswordFilter : InputFilter {

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        var keepOriginal = ""
        if (!source.isNullOrEmpty()){
            // end is exclusive, so indices run from start to end minus one.
            for (index in start..end.dec()){
                val char = source[index]
                if (!Character.isWhitespace(char)){
                    keepOriginal += char
                }
            }
        }
        // The returned text, even when empty, replaces the inserted range, so an insert of only
        // spaces adds nothing.
        return keepOriginal
    }
}
