/*
 * Persists Open311 reporting configuration in a private SharedPreferences file: a permission flag,
 * an API key, a jurisdiction id, an endpoint URL, a type and a list of services. One shared
 * instance is reached through the companion's lazy instance. Every getter and setter goes through
 * the single preferences object that is taken from BoardApp.context when that instance is built.
 * Scalar values are written one key per call with apply. Services are flattened into three
 * parallel delimited strings by saveServices and rebuilt by getServices.
 */
package pro.theboard.storage

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import java.util.LinkedList
import pro.theboard.BoardApp
import pro.theboard.network.data.models.settings.Open311ServiceSetting

class Open311ReportsStorage {

    private val USER_DATA = "pro.theboard.hyvinka_open311_report_data"
    private val OPEN_311 = "pro.theboard.hyvinka_geo_reports"
    private val APIKEY = "pro.theboard.hyvinka_geo_reports_api_key"
    private val TYPE = "pro.theboard.hyvinka_geo_reports_type"
    private val URL = "pro.theboard.hyvinka_geo_reports_url"
    private val JURISDICTION_ID = "pro.theboard.hyvinka_geo_reports_jurisdiction_id"
    private val SERVICES_CODE = "pro.theboard.hyvinka_geo_reports_service_code"
    private val SERVICES_DESCRIPTION = "pro.theboard.hyvinka_geo_reports_service_description"
    private val SERVICES_NAME = "pro.theboard.hyvinka_geo_reports_service_name"

    /**
     * Holds the single instance; the companion's lazy delegate reads it on first access, so
     * construction and the preferences lookup happen at that moment.
     */
    private object Holder {
        val instance = Open311ReportsStorage()
    }

    companion object {
        val instance: Open311ReportsStorage by lazy { Holder.instance }
    }

    /**
     * Fetched at construction, so BoardApp.context must already be available when instance is
     * first touched.
     */
    private val mSharedPreferences: SharedPreferences = BoardApp.context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE)

    /**
     * A null argument writes nothing and leaves any previously saved flag in place.
     */
    fun saveisOpen311Permitted(isOpen311Permitted: Boolean?) {
        isOpen311Permitted?.let {
            mSharedPreferences.edit().putBoolean(OPEN_311, it).apply()
        }
    }

    /**
     * Returns false until a non-null flag has been saved.
     */
    fun isOpen311Permitted(): Boolean = mSharedPreferences.getBoolean(OPEN_311, false)

    fun saveApiKey(apiKey: String) {
        mSharedPreferences.edit().putString(APIKEY, apiKey).apply()
    }

    /**
     * Returns the empty string when nothing has been saved; the other string getters in this class
     * use the same default.
     */
    fun getApiKey(): String {
        return mSharedPreferences.getString(APIKEY, "")
    }

    fun saveJurisdictionId(id: String) {
        mSharedPreferences.edit().putString(JURISDICTION_ID, id).apply()
    }

    fun getJurisdictionId(): String {
        return mSharedPreferences.getString(JURISDICTION_ID, "")
    }

    fun saveURL(url: String) {
        mSharedPreferences.edit().putString(URL, url).apply()
    }

    fun getUrl(): String {
        return mSharedPreferences.getString(URL, "")
    }

    fun saveType(type: String) {
        mSharedPreferences.edit().putString(TYPE, type).apply()
    }

    fun getType(): String {
        return mSharedPreferences.getString(TYPE, "")
    }

    fun saveServices(services: List<Open311ServiceSetting>) = saveService(services)

    // Codes, descriptions and names are stored as three parallel "||"-terminated lists
    private fun saveService(services: List<Open311ServiceSetting>) {
        // An empty list stores three empty strings, which getServices reads back as one empty slot
        // and then drops.
        if (services.size == 0) {
            mSharedPreferences.edit().putString(SERVICES_CODE, "").apply()
            mSharedPreferences.edit().putString(SERVICES_NAME, "").apply()
            mSharedPreferences.edit().putString(SERVICES_DESCRIPTION, "").apply()
            return
        }
        val codes = StringBuilder()
        val descriptions = StringBuilder()
        val names = StringBuilder()

        // Each service adds exactly one "||"-terminated slot to all three builders, empty when its
        // field is empty, so index i lines up across codes, descriptions and names.
        for (i in services.indices) {
            if (TextUtils.isEmpty(services[i].serviceCode)) {
                codes.append("")
                codes.append("||")
            } else {
                codes.append(services[i].serviceCode)
                codes.append("||")
            }
            if (TextUtils.isEmpty(services[i].description)) {
                descriptions.append("")
                descriptions.append("||")
            } else {
                descriptions.append(services[i].description)
                descriptions.append("||")
            }
            if (TextUtils.isEmpty(services[i].name)) {
                names.append("")
                names.append("||")
            } else {
                names.append(services[i].name)
                names.append("||")
            }
        }
        // Three separate edits, each applied on its own.
        mSharedPreferences.edit().putString(SERVICES_CODE, codes.toString()).apply()
        mSharedPreferences.edit().putString(SERVICES_DESCRIPTION, descriptions.toString()).apply()
        mSharedPreferences.edit().putString(SERVICES_NAME, names.toString()).apply()
    }

    /**
     * Rebuilds services by index from the three lists. Example: codes "A||B||" split to ["A", "B",
     * ""], so two services come back and the trailing empty slot is skipped because its code is
     * empty. Any saved service whose code was empty is dropped the same way.
     */
    fun getServices(): List<Open311ServiceSetting> {
        val codes = getServiceCodes()
        val names = getServiceNames()
        val description = getServiceDescriptions()

        val services = LinkedList<Open311ServiceSetting>()
        for (i in codes.indices) {
            val service = Open311ServiceSetting()
            service.serviceCode = codes[i]
            service.name = names[i]
            service.description = description[i]
            if (!TextUtils.isEmpty(service.serviceCode))
                services.add(service)
        }
        return services
    }

    /**
     * Splitting keeps the empty element after the final "||"; the same holds for names and codes.
     */
    private fun getServiceDescriptions(): List<String> {
        val descriptions = mSharedPreferences.getString(SERVICES_DESCRIPTION, "")
        return descriptions.split("||")
    }

    private fun getServiceNames(): List<String> {
        val names = mSharedPreferences.getString(SERVICES_NAME, "")
        return names.split("||")
    }

    private fun getServiceCodes(): List<String> {
        val codes = mSharedPreferences.getString(SERVICES_CODE, "")
        return codes.split("||")
    }
}
