/*
 * Enumerates three transition styles for fragment changes: a fade and two slide directions.
 */
package pro.theboard.common.navigation

enum class FragmentTransitionAnimation {
    FADE,
    SLIDE_TO_LEFT,
    SLIDE_TO_RIGHT
}
