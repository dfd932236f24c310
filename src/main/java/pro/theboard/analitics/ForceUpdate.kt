/*
 * Declares one callback per hard or soft force-update event; every callback takes the app version
 * and server version as Ints.
 */
package pro.theboard.analitics

interface ForceUpdate {

    fun forceUpdateHardOpened(appVersion: Int, serverVersion: Int )

    fun forceUpdateHardLaterClick(appVersion: Int, serverVersion: Int )

    fun forceUpdateHardUpdateClick(appVersion: Int, serverVersion: Int )

    fun forceUpdateHardWhatsNewClick(appVersion: Int, serverVersion: Int )

    /**
     * Soft events lack the later and what's-new callbacks.
     */
    fun forceUpdateSoftOpened( appVersion: Int, serverVersion: Int )

    fun forceUpdateSoftUpdateClick( appVersion: Int, serverVersion: Int )

    fun forceUpdateSoftHidePopup( appVersion: Int, serverVersion: Int )

}
