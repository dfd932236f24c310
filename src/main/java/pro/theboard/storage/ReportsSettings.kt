/*
 * Declares how Open311 report settings are saved and loaded, and how the Open311 permission flag
 * is read and set.
 */
package pro.theboard.storage

import pro.theboard.network.data.models.settings.OpenReportSettings

interface ReportsSettings {

    fun saveOpen311ReportSettings(settings: OpenReportSettings)

    fun getOpen311ReportSettings(): OpenReportSettings

    fun isOpen311Permitted(): Boolean

    fun setIsOpen311Permitted(isOpen311Permitted: Boolean)
}
