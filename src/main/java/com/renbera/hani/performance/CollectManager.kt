/*
 * Stores the user's favourites as a Gson JSON array in SharedPreferences, newest first. Adding
 * builds a CollectItem from an AnimeItem with an episode summary and today's date, refuses
 * duplicates and writes back the whole list. Removing and the collected check match by title only,
 * unlike the seriesId-aware duplicate check when adding. Each call rereads the preferences, and
 * one shared instance is built from the application context.
 */
package com.renbera.hani.performance

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renbera.hani.homepage.bean.AnimeItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CollectManager private constructor(context: Context) {
    private val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREF_NAME = "collect_prefs"
        private const val KEY_COLLECT_LIST = "collect_list"

        @Volatile
        private var INSTANCE: CollectManager? = null

        fun getInstance(context: Context): CollectManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CollectManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Returns false without writing anything when a matching entry exists, and true after saving
     * the new one.
     */
    fun addCollect(animeItem: AnimeItem, description: String = "", year: String = "", status: String = "", seriesId: String = ""): Boolean {
        val collectList = getCollectList().toMutableList()

        // 检查是否已经收藏
        // Entries with a seriesId match only by seriesId, and entries without one match by title.
        // An empty seriesId argument never matches stored entries that have one.
        val exists = collectList.any {
            (!it.seriesId.isNullOrEmpty() && it.seriesId == seriesId) ||
                    (it.seriesId.isNullOrEmpty() && it.title == animeItem.title)
        }
        if (exists) {
            return false // 已经收藏，不重复添加
        }

        val totalEpisodes = animeItem.episodeCount
        // For example, 12 episodes gives "更新至 12 集", while zero or a negative count gives an empty
        // string.
        val updateInfo = if (totalEpisodes > 0) {
            "更新至 $totalEpisodes 集"
        } else {
            ""
        }
        // Inserted at the front with no size cap, so the list grows with every new favourite.
        collectList.add(0, CollectItem(
            title = animeItem.title,
            coverUrl = animeItem.imageUrl ?: "",
            collectTime = getCurrentDate(),
            updateInfo = updateInfo,
            id = animeItem.id,
            episodeCount = totalEpisodes,
            description = description,
            year = year,
            status = status,
            seriesId = seriesId
        ))

        saveCollectList(collectList)
        return true
    }

    fun removeCollect(animeTitle: String): Boolean {
        val collectList = getCollectList().toMutableList()
        // Removes every entry with that title and saves only if at least one was removed.
        val removed = collectList.removeAll { it.title == animeTitle }
        if (removed) {
            saveCollectList(collectList)
        }
        return removed
    }

    fun isCollected(animeTitle: String): Boolean {
        // Entries are found by title alone, so two entries that share a title but have different
        // seriesIds both count.
        return getCollectList().any { it.title == animeTitle }
    }

    fun getCollectList(): List<CollectItem> {
        val listJson = sharedPreferences.getString(KEY_COLLECT_LIST, "[]")
        val type = object : TypeToken<List<CollectItem>>() {}.type
        return try {
            // A missing key reads as "[]", and unparseable JSON also yields an empty list.
            gson.fromJson(listJson, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveCollectList(collectList: List<CollectItem>) {
        val json = gson.toJson(collectList)
        sharedPreferences.edit().putString(KEY_COLLECT_LIST, json).apply()
    }

    private fun getCurrentDate(): String {
        // Date only, such as "2000-01-31", formatted with the default locale, so the digits may
        // follow that locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }
}
