/*
 * Stores the user's profile in a private SharedPreferences file: login status, feedback and card
 * counters, personal details, a birthday kept as both a Long and a string, interests, access
 * groups and selected RSS categories. Each value has its own key and a getter and setter that read
 * it or apply a single edit. Interests and access groups are kept as JSON arrays through Gson.
 * getInterests can still read an older layout of two parallel "||"-separated keys through
 * getOldInterests. RSS categories are flattened to a comma-terminated string of selected names.
 */
package pro.theboard.storage

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import pro.theboard.BoardApp
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.models.profile.Interest
import java.util.LinkedList

class ProfileStorage {

    private val USER_LOG_STATUS = "pro.theboard.hyvinka_log_status"
    private val PROFILE = "pro.theboard.hyvinka_profile"
    private val FEEDBACK_CREATED = "pro.theboard.hyvinka_feedback_created"
    private val GENDER = "pro.theboard.hyvinka_gender"
    private val BIRTHDAY = "pro.theboard.hyvinka_birthday"
    private val BIRTHDAY_STRING = "pro.theboard.hyvinka_birthday_str"
    private val ZIPCODE = "pro.theboard.hyvinka_zipcode"
    private val CARDS_VIEWED = "pro.theboard.hyvinka_cards_view"
    private val CARDS_ANSWERED = "pro.theboard.hyvinka_cards_answer"
    private val CARDS_SAVED = "pro.theboard.hyvinka_cards_save"
    private val CARDS_NEW = "pro.theboard.hyvinka_cards_new"

    private val USER_EMAIL = "pro.theboard.hyvinka_user_email"
    private val USER_FIRST_NAME = "pro.theboard.hyvinka_user_name"
    private val USER_LAST_NAME = "pro.theboard.hyvinka_user_last_name"
    private val USER_PHONE_NUMBER = "pro.theboard.hyvinka_phone_number"
    private val CUSTOMER_HASH = "pro.theboard.hyvinka_customer_hash"

    private val INTERESTS = "pro.theboard.hyvinka_interests"
    private val INTERESTS_ID = "pro.theboard.hyvinka_interests_id"
    private val INTERESTS_NAME = "pro.theboard.hyvinka_interests_name"
    private val ACCESS_GROUP = "pro.theboard.hyvinka_access_group"

    private val RSS_CATEGORIES = "pro.theboard.hyvinka_rss_cat"

    /**
     * Opened per instance from BoardApp.context, so the application context must exist before any
     * ProfileStorage is constructed.
     */
    private var mSharedPreferences: SharedPreferences = BoardApp.context
        .getSharedPreferences(PROFILE, Context.MODE_PRIVATE)

    /**
     * Stores the enum ordinal, which hasLogedIn decodes.
     */
    fun setUserStatusInSystem(state: Account.UserLogStatus) {
        mSharedPreferences.edit().putInt(USER_LOG_STATUS, state.ordinal).apply()
    }

    /**
     * Ordinal 1 maps to ANONIMUS and 2 to LOG_IN. Any other value gives NONE, including the
     * default 0 when nothing is stored.
     */
    fun hasLogedIn(): Account.UserLogStatus {
        val ordinal = mSharedPreferences.getInt(USER_LOG_STATUS, 0)
        return when (ordinal) {
            1 -> Account.UserLogStatus.ANONIMUS
            2 -> Account.UserLogStatus.LOG_IN
            else -> Account.UserLogStatus.NONE
        }
    }

    /**
     * Returns -1 when no count has been saved, which tells that case apart from a saved 0.
     */
    fun getFeedbackCreated(): Int {
        return mSharedPreferences.getInt(FEEDBACK_CREATED, -1)
    }

    fun saveFeedbackCreated(count: Int) {
        mSharedPreferences.edit().putInt(FEEDBACK_CREATED, count).apply()
    }

    fun getGender(): String {
        return mSharedPreferences.getString(GENDER, "")
    }

    fun saveGender(gender: String) {
        mSharedPreferences.edit().putString(GENDER, gender).apply()
    }

    /**
     * Returns null when absent; saveBirthdayString(null) removes the key, because
     * SharedPreferences treats a null string as removal.
     */
    fun getBirthdayString() : String? {
        return mSharedPreferences.getString(BIRTHDAY_STRING, null)
    }

    fun saveBirthdayString(date : String?) {
        mSharedPreferences.edit().putString(BIRTHDAY_STRING, date).apply()
    }

    /**
     * Checks contains first so an unset birthday comes back as null rather than 0L.
     */
    fun getBirthday(): Long? {
        return if(mSharedPreferences.contains(BIRTHDAY)) mSharedPreferences.getLong(BIRTHDAY, 0L) else null
    }

    fun saveBirthday(date: Long?) {
        // Removing the key makes getBirthday return null again.
        if(date == null) {
            mSharedPreferences.edit().remove(BIRTHDAY).apply()
        } else {
            mSharedPreferences.edit().putLong(BIRTHDAY, date).apply()
        }
    }

    fun getZipcode(): String {
        return mSharedPreferences.getString(ZIPCODE, "")
    }

    /**
     * A null zipcode removes the key, after which getZipcode returns the empty default.
     */
    fun saveZipcode(zipcode: String?) {
        mSharedPreferences.edit().putString(ZIPCODE, zipcode).apply()
    }

    /**
     * The card counters default to 0 when unsaved.
     */
    fun getCardsViewed(): Int {
        return mSharedPreferences.getInt(CARDS_VIEWED, 0)
    }

    fun saveCardsViewed(count: Int) {
        mSharedPreferences.edit().putInt(CARDS_VIEWED, count).apply()
    }

    fun getCardsAnswered(): Int {
        return mSharedPreferences.getInt(CARDS_ANSWERED, 0)
    }

    fun saveCardsAnswered(count: Int) {
        mSharedPreferences.edit().putInt(CARDS_ANSWERED, count).apply()
    }

    fun getCardsSaved(): Int {
        return mSharedPreferences.getInt(CARDS_SAVED, 0)
    }

    fun saveCardsSaved(count: Int) {
        mSharedPreferences.edit().putInt(CARDS_SAVED, count).apply()
    }

    fun getEmail(): String {
        return mSharedPreferences.getString(USER_EMAIL, "")
    }

    /**
     * Same null handling as saveZipcode: null clears the value and the getter falls back to the
     * empty string.
     */
    fun saveEmail(email: String?) {
        mSharedPreferences.edit().putString(USER_EMAIL, email).apply()
    }

    fun getFirstName(): String {
        return mSharedPreferences.getString(USER_FIRST_NAME, "")
    }

    fun saveFirstName(name: String?) {
        mSharedPreferences.edit().putString(USER_FIRST_NAME, name).apply()
    }

    fun getLastName(): String {
        return mSharedPreferences.getString(USER_LAST_NAME, "")
    }

    fun saveLastName(name: String?) {
        mSharedPreferences.edit().putString(USER_LAST_NAME, name).apply()
    }

    fun getPhoneNumber(): String {
        return mSharedPreferences.getString(USER_PHONE_NUMBER, "")
    }

    fun savePhoneNumber(number: String?) {
        mSharedPreferences.edit().putString(USER_PHONE_NUMBER, number).apply()
    }

    fun getCustomerHash(): String {
        return mSharedPreferences.getString(CUSTOMER_HASH, "")
    }

    fun saveCustomerHash(hash: String?) {
        mSharedPreferences.edit().putString(CUSTOMER_HASH, hash).apply()
    }

    /**
     * Only a JSON array passes; a JSON object or any other text throws JSONException and gives
     * false.
     */
    private fun isJSONValid(test: String?): Boolean {
        try {
            JSONArray(test)
        } catch (ex: JSONException) {
            return false
        }
        return true
    }

    /**
     * Reads the older name list; split leaves an empty element after the final "||".
     */
    private fun getInterestsNames(): List<String> {
        val interests = mSharedPreferences.getString(INTERESTS_NAME, "")
        return interests.split("||")
    }

    private fun getInterestsIds(): List<String> {
        val interests = mSharedPreferences.getString(INTERESTS_ID, "")
        return interests.split("||")
    }

    /**
     * Rebuilds interests from the older parallel id and name lists, marking each one. names must
     * have at least as many slots as ids. Example: ids "3||" and names "Sport||" each split into
     * two slots. Slot 0 becomes id 3 named Sport. Slot 1 has an empty id string, so no id is
     * assigned, and an empty name, so it is added only if its unassigned id is not -1.
     */
    fun getOldInterests(): List<Interest> {
        val interestsIds = getInterestsIds()
        val names = getInterestsNames()
        val intrests = LinkedList<Interest>()
        for (i in interestsIds.indices) {
            val interest = Interest(names[i])
            interest.marked = true
            if (!TextUtils.isEmpty(interestsIds[i])) {
                // Id text that is not numeric makes toInt throw NumberFormatException.
                interest.id = interestsIds[i].toInt()
            }
            if (interest.id != -1 || !TextUtils.isEmpty(interest.name)) {
                intrests.add(interest)
            }
        }
        return intrests
    }

    // Falls back to the older "||"-separated format when the stored value is not JSON
    fun getInterests(): List<Interest> {
        // A blank or missing value returns an empty list before any parsing.
        val interests = mSharedPreferences.getString(INTERESTS, "")
        if (interests.isNullOrBlank()) {
            return ArrayList()
        } else if (isJSONValid(interests)) {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setLenient()
            val gson: Gson = gsonBuilder.create()
            return gson.fromJson(interests, object : TypeToken<List<Interest>>() {
            }.type)
        } else {
            // This path ignores the INTERESTS value and reads the separate INTERESTS_ID and
            // INTERESTS_NAME keys.
            return getOldInterests()
        }
    }

    /**
     * Always writes a JSON array to INTERESTS, so later reads take the Gson path instead of the
     * older format.
     */
    fun saveInterests(categories: List<Interest>) {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setLenient()
        val gson: Gson = gsonBuilder.create()

        val interests = gson.toJson(categories)
        mSharedPreferences.edit().putString(INTERESTS, interests).apply()
    }

    /**
     * Serialized as JSON; getAccessGroup reads it back with the same lenient Gson setup.
     */
    fun saveAccessGroups(group: List<AccessGroup>) {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setLenient()
        val gson: Gson = gsonBuilder.create()

        val accessGroups = gson.toJson(group)
        mSharedPreferences.edit().putString(ACCESS_GROUP, accessGroups).apply()
    }

    fun getAccessGroup(): List<AccessGroup> {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setLenient()
        val gson: Gson = gsonBuilder.create()
        val groups = mSharedPreferences.getString(ACCESS_GROUP, "")
        // When no groups are stored, returns an empty list without calling Gson.
        if (TextUtils.isEmpty(groups)) {
            return ArrayList()
        }
        return gson.fromJson(groups, object : TypeToken<List<AccessGroup>>() {
        }.type)
    }

    /**
     * Keeps only selected categories with non-empty names, each followed by a comma: selected News
     * and Sport give "News,Sport,". When none are selected, it stores "".
     */
    fun setRssCategories(collection: List<FilterCategory>) {
        val data = StringBuilder()
        for (category in collection) {
            if (!category.name.isNullOrEmpty() && category.isSelected) {
                data.append(category.name).append(",")
            }
        }
        mSharedPreferences.edit().putString(RSS_CATEGORIES, data.toString()).apply()
    }

    /**
     * Returns the raw comma-terminated string with its trailing comma, or "" if it was never set.
     */
    fun getRssCategories(): String {

        return mSharedPreferences.getString(RSS_CATEGORIES, "")
    }

    /**
     * Counter of new cards, 0 when unset.
     */
    fun getNewCards(): Int {
        return mSharedPreferences.getInt(CARDS_NEW, 0)
    }

    fun setNewCards(value: Int) {
        mSharedPreferences.edit().putInt(CARDS_NEW, value).apply()
    }

}
