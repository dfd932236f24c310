/*
 * Declares Open311 event callbacks for reports, recents, the map and favourites;
 * open311SubmitReport alone takes an argument, a String id.
 */
package pro.theboard.analitics

interface Open311Events {

    fun open311ButtonClick()

    fun open311AddReport()

    fun open311RecentClicked()

    fun open311_reports_opened()

    fun open311RecentOnMapClicked()

    fun open311SubmitReport(valueId: String)

    fun open311RecentOpened()

    fun open311_report_detailes_opened()

    fun open311_report_favourites_added()

    fun open311_favourites_opened()

    fun open311RecentOnMapOpened()

}
