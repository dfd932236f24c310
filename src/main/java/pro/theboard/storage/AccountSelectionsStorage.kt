/*
 * Stores the user's chosen RSS categories and card interests as JSON strings in a private
 * SharedPreferences file, through one lazily created instance. Each save serialises the whole list
 * with a lenient Gson and replaces the stored string. Each read parses that string back, or
 * returns a new empty list when nothing is stored. Because apply updates the in-memory preferences
 * at once, a read right after a save sees the new list.
 */
package pro.theboard.storage

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import pro.theboard.BoardApp
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.rss.RSSCategory

class AccountSelectionsStorage private constructor() {

    private val APP_PREFERENCE = "pro.theboard.hyvinka_acc_selection_store"
    private val RSS_CATEGORIES: String = "pro.theboard.hyvinka_acc_rss_categories"
    private val CARDS_CATEGORIES: String = "pro.theboard.hyvinka_acc_cards_categories"

    /**
     * Reads BoardApp.context when the singleton is first built, so that context must already be
     * set by then.
     */
    private var mSharedPreferences: SharedPreferences =
        BoardApp.context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE)

    fun getRssCategories(): List<RSSCategory> {
        val builder = GsonBuilder()
        builder.setLenient()
        val gson = builder.create()
        val json: String?
        json = mSharedPreferences.getString(RSS_CATEGORIES, "")
        // A missing key returns the "" default, and isEmpty treats null and "" alike. A stored
        // "[]" still goes through Gson and gives an empty list.
        return if (TextUtils.isEmpty(json)) {
            ArrayList()
        } else gson.fromJson(json, object : TypeToken<List<RSSCategory>>() {

        }.type)
    }

    fun saveRssCategoriesState(rssCat: List<RSSCategory>) {
        val builder = GsonBuilder()
        builder.setLenient()
        val gson = builder.create()
        val json = gson.toJson(rssCat)
        mSharedPreferences.edit().putString(RSS_CATEGORIES, json).apply()
    }

    fun saveCardsCategories(cat: List<Interest>) {
        val builder = GsonBuilder()
        builder.setLenient()
        val gson = builder.create()
        val json = gson.toJson(cat)
        mSharedPreferences.edit().putString(CARDS_CATEGORIES, json).apply()
    }

    fun getCardsCategories(): List<Interest> {
        val builder = GsonBuilder()
        builder.setLenient()
        val gson = builder.create()
        val json: String?
        json = mSharedPreferences.getString(CARDS_CATEGORIES, "")
        return if (TextUtils.isEmpty(json)) {
            ArrayList()
        } else gson.fromJson(json, object : TypeToken<List<Interest>>() {

        }.type)
    }


    companion object {

        /**
         * The first access builds Holder.INSTANCE, and every later access returns that same
         * object.
         */
        val instance: AccountSelectionsStorage by lazy {
            Holder.INSTANCE
        }
    }

    private object Holder {
        val INSTANCE = AccountSelectionsStorage()
    }
}
