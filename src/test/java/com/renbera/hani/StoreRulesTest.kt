package com.renbera.hani

import android.content.Context
import com.renbera.hani.homepage.bean.AnimeItem
import com.renbera.hani.mine.ReadingHistoryManager
import com.renbera.hani.performance.CollectManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StoreRulesTest : AppTest() {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val collects by lazy { CollectManager.getInstance(context) }

    @Test
    fun collectMatchesBySeriesIdElseByTitleAndRemovesByTitle() {
        assertTrue(collects.addCollect(AnimeItem(0, "A", null, 3), seriesId = "1"))
        assertFalse(collects.addCollect(AnimeItem(0, "B", null, 3), seriesId = "1"))
        assertTrue(collects.addCollect(AnimeItem(0, "A", null, 0)))
        assertFalse(collects.addCollect(AnimeItem(0, "A", null, 0)))
        assertTrue(collects.addCollect(AnimeItem(0, "C", null, 0), seriesId = "2"))
        assertEquals(listOf("", "", "更新至 3 集"), collects.getCollectList().map { it.updateInfo })
        assertTrue(collects.removeCollect("A"))
        assertEquals(listOf("C"), collects.getCollectList().map { it.title })
        assertFalse(collects.removeCollect("A"))
    }

    @Test
    fun corruptCollectListReadsEmptyAndIsOverwritten() {
        context.getSharedPreferences("collect_prefs", Context.MODE_PRIVATE).edit().putString("collect_list", "{").commit()
        assertTrue(collects.getCollectList().isEmpty())
        assertTrue(collects.addCollect(AnimeItem(0, "A", null, 1)))
        assertEquals(1, collects.getCollectList().size)
    }

    @Test
    fun historyMovesTheSameSeriesToTheFrontAndKeepsFive() {
        val history = ReadingHistoryManager.getInstance(context)
        for (id in listOf("1", "2", "3", "4", "5", "2", "6")) history.addReadingHistory(id, "book $id", "")
        assertEquals(listOf("6", "2", "5", "4", "3"), history.getReadingHistoryList().map { it.seriesId })
    }
}
