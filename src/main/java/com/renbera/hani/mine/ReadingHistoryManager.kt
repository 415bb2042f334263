/*
 * Keeps a short, most-recent-first reading history as a JSON array in SharedPreferences, encoded
 * and decoded with Gson. Adding an entry reads the stored list, drops any entry with the same
 * seriesId, puts the new one first, trims the list and writes it back. Every call rereads the
 * preferences, so nothing is cached between calls. One shared instance is built from the
 * application context.
 */
package com.renbera.hani.mine

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReadingHistoryManager private constructor(context: Context) {
    private val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREF_NAME = "reading_history_prefs"
        private const val KEY_HISTORY_LIST = "history_list"
        // Cap applied after insertion: with five stored entries and a new seriesId, the sixth
        // (oldest) entry is dropped.
        private const val MAX_HISTORY_COUNT = 5

        @Volatile
        private var INSTANCE: ReadingHistoryManager? = null

        fun getInstance(context: Context): ReadingHistoryManager {
            return INSTANCE ?: synchronized(this) {
                // Second null check inside the lock stops two threads that both saw null from
                // creating separate instances.
                INSTANCE ?: ReadingHistoryManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    fun addReadingHistory(seriesId: String, bookName: String, coverUrl: String) {
        val historyList = getReadingHistoryList().toMutableList()
        
        // 移除已存在的相同seriesId的书籍（避免重复）
        historyList.removeAll { it.seriesId == seriesId }

        // 添加到列表开头
        historyList.add(0, ReadingHistoryItem(
            seriesId = seriesId,
            bookName = bookName,
            coverUrl = coverUrl,
            timestamp = System.currentTimeMillis()
        ))

        // 限制列表大小不超过最大数量
        val trimmedList = historyList.take(MAX_HISTORY_COUNT)
        saveHistoryList(trimmedList)
    }

    fun getReadingHistoryList(): List<ReadingHistoryItem> {
        // A missing key yields "[]", which parses to an empty list.
        val listJson = sharedPreferences.getString(KEY_HISTORY_LIST, "[]")
        val type = object : TypeToken<List<ReadingHistoryItem>>() {}.type
        return try {
            gson.fromJson(listJson, type) ?: emptyList()
        } catch (e: Exception) {
            // Unparseable stored JSON is treated as no history, and the next add overwrites it.
            emptyList()
        }
    }

    private fun saveHistoryList(historyList: List<ReadingHistoryItem>) {
        val json = gson.toJson(historyList)
        sharedPreferences.edit().putString(KEY_HISTORY_LIST, json).apply()
    }
}
