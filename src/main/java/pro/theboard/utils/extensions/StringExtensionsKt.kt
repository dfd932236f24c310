/*
 * String helpers for URL list text and link detection.
 */
package pro.theboard.utils.extensions

fun String.transformStringForUrl(): String{
    // For example, "[a, b]" becomes "a,b".
    return Regex(", ").replace(this, ",").replace(Regex("[\\[\\]]"), "")
}

fun String.containsURL(): Boolean {
    return contains("http://") || contains("https://") || contains("www.")
}
