/*
 * Maps a Boolean to a counter step: true gives 1, false gives 0.
 */
package pro.theboard.utils.extensions

fun Boolean.toIncrement(): Int = if (this) 1 else 0
