package pro.theboard.common.events.list

/**
 * Run after the offline status bar has been shown: lets the next error message show again.
 */
fun clearErrorStatusBarTask(fragment: EventListFragment): Runnable = Runnable {
    // The Runnable is built at once but changes the flag only when it is run.
    fragment.isErrorMessageVisible = false
}
