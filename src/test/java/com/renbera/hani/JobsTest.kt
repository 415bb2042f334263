/*
 * Runs end-to-end flows through the real activities against the library server. It covers home
 * lists and paging, collecting from the reader, bookshelf progress and its continue action, page
 * turning with stored progress, and the reading history with its covers. Taps drive each flow,
 * waitFor waits out the asynchronous loads, and startedBy creates activities the app starts from
 * their intents.
 */
package com.renbera.hani

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.book.bookProgressStore
import com.renbera.hani.book.loadBookProgressPair
import com.renbera.hani.homepage.ReaderActivity
import com.renbera.hani.performance.CollectManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JobsTest : AppTest() {

    /**
     * The book and mine tabs make a RecyclerView the fragment's root view, so once one is found
     * the new tab is in place.
     */
    private fun MainActivity.tab(id: Int): RecyclerView {
        findViewById<View>(id).performClick()
        waitFor { supportFragmentManager.findFragmentById(R.id.fragment_container)?.view is RecyclerView }
        return supportFragmentManager.findFragmentById(R.id.fragment_container)!!.view as RecyclerView
    }

    private fun RecyclerView.titles() = (0 until childCount).map {
        getChildAt(it).findViewById<TextView>(R.id.tv_book_title).text.toString()
    }

    @Test
    fun homeListsFillPageAndOpenTheReader() {
        val main = launchMain()
        val rank = main.findViewById<RecyclerView>(R.id.rv_rank)
        val classList = main.findViewById<RecyclerView>(R.id.rv_class)
        // The first page holds 10 series, and the ranking fills only when that page arrives.
        waitFor { classList.adapter!!.itemCount == 10 && rank.childCount > 0 }
        assertEquals(10, main.findViewById<RecyclerView>(R.id.rv_like).adapter!!.itemCount)
        // Scrolling to the last row reaches the bottom and loads the next page: 13 series in all
        // (s00 to s10, odd and none).
        classList.scrollToPosition(9)
        waitFor { classList.adapter!!.itemCount == 13 }
        rank.row(0).performClick()
        // s03 has the highest score, so it heads the ranking and its reader opens with that title.
        assertEquals("s03", (startedBy(main) as ReaderActivity).title)
    }

    @Test
    fun collectButtonCollectsAndUncollects() {
        val reader = openReader("s01")
        val button = reader.findViewById<Button>(R.id.btn_collect)
        button.performClick()
        val collected = CollectManager.getInstance(reader).getCollectList().single()
        // The episode count is the number of books the reader had loaded, which is two for s01.
        assertEquals(listOf("已收藏", "s01", 2), listOf(button.text, collected.seriesId, collected.episodeCount))
        button.performClick()
        assertEquals("收藏", button.text)
        assertTrue(CollectManager.getInstance(reader).getCollectList().isEmpty())
    }

    @Test
    fun bookshelfShowsCollectedSeriesWithProgressAndContinues() {
        val reader = openReader("s01")
        reader.findViewById<View>(R.id.btn_collect).performClick()
        // Row 1 is ch2; opening it saves page 1 of the second of two books, which the shelf shows
        // as 75%.
        reader.findViewById<RecyclerView>(R.id.rv_chapter).row(1).performClick()
        val main = launchMain()
        val shelf = main.tab(R.id.tab_book)
        waitFor { shelf.childCount == 1 && shelf.row(0).findViewById<TextView>(R.id.tv_progress_percent).text == "75%" }
        assertEquals("更新至第2话", shelf.row(0).findViewById<TextView>(R.id.tv_update_info).text)
        shelf.row(0).findViewById<View>(R.id.btn_continue_read).performClick()
        val resumed = startedBy(main)
        // The resumed reader shows the stored page, 1 of 2.
        waitFor { resumed.findViewById<TextView>(R.id.tv_page).text == "1/2" }
    }

    @Test
    fun readerOpensChaptersTurnsPagesAndStoresProgress() {
        val reader = openReader("s01")
        val page = reader.findViewById<TextView>(R.id.tv_page)
        reader.findViewById<RecyclerView>(R.id.rv_chapter).row(0).performClick()
        assertEquals("1/2", page.text)
        // Of the two taps from page 1, the first goes to page 2 and the second is ignored on the
        // last page.
        repeat(2) { reader.findViewById<View>(R.id.iv_page).performClick() }
        assertEquals("2/2", page.text)
        assertEquals("s01~ch1" to 2, loadBookProgressPair(bookProgressStore(reader), "s01"))
        // A new reader restores the saved book and page and highlights that chapter.
        val again = openReader("s01")
        assertEquals("2/2", again.findViewById<TextView>(R.id.tv_page).text)
        assertTrue(again.findViewById<RecyclerView>(R.id.rv_chapter).row(0).findViewById<View>(R.id.tv_chapter_title).isSelected)
    }

    @Test
    fun mineListsReadingHistoryAndOpensIt() {
        openReader("s01")
        openReader("s02")
        val main = launchMain()
        val history = main.tab(R.id.tab_mine)
        waitFor { history.childCount == 2 }
        // History is listed newest first, and the titles are the series ids that openReader
        // passed.
        assertEquals(listOf("s02", "s01"), history.titles())
        history.row(1).performClick()
        assertEquals("s01", (startedBy(main) as ReaderActivity).title)
    }

    @Test
    fun coversComeFromTheirUrlOrShowTheAppIcon() {
        openReader("s01")
        // Only s02 gets a cover URL; s01's empty URL falls back to the app icon.
        openReader("s02", "http://127.0.0.1:8090/series/s02/cover")
        val history = launchMain().tab(R.id.tab_mine)
        val cover = { row: Int -> shadowOf(history.row(row).findViewById<ImageView>(R.id.iv_book_cover).drawable).createdFromResId }
        // Row 0 is s02, the newest entry; the wait lasts until its image has loaded from the URL.
        waitFor { history.childCount == 2 && cover(0) != R.mipmap.ic_app }
        assertEquals(R.mipmap.ic_app, cover(1))
    }
}
