/*
 * Checks the bookshelf rules for update text and read progress. Update text is checked directly on
 * BookShelfItem.fromCollectItem. Progress goes through a real BookFragment: stored progress is
 * seeded, then loadBookProgressItem runs against the library server, including empty, failing and
 * cancelled loads.
 */
package com.renbera.hani

import android.view.View
import com.renbera.hani.book.BookFragment
import com.renbera.hani.book.bean.BookShelfItem
import com.renbera.hani.book.loadBookProgressItem
import com.renbera.hani.book.saveBookProgressPair
import com.renbera.hani.performance.CollectItem
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BookRulesTest : AppTest() {

    /**
     * Only updateInfo, episodeCount and seriesId vary; the first three fields are null.
     */
    private fun collectItem(updateInfo: String? = null, episodeCount: Int = 0, seriesId: String? = "s01") =
        CollectItem(null, null, null, updateInfo, episodeCount = episodeCount, seriesId = seriesId)

    private fun updateText(item: CollectItem, totalChapters: Int = 0) =
        BookShelfItem.fromCollectItem(item, 0, null, 0, totalChapters, 0).updateInfo

    @Test
    fun updateTextPrefersChapterCountsThenRewritesTheStoredText() {
        // A chapter count wins: 5 chapters beat an episode count of 3 and the stored text. Without
        // it, an episode count of 3 beats the 9 in the text. With neither count, a number in the
        // stored text is reused, text already in the target form is kept, and text with no number,
        // or null, gives 0.
        assertEquals("更新至第5话", updateText(collectItem("更新至 3 集", 3), totalChapters = 5))
        assertEquals("更新至第3话", updateText(collectItem("更新至 9集", 3)))
        assertEquals("更新至第12话", updateText(collectItem("更新至 12集")))
        assertEquals("已完结共8话", updateText(collectItem("已完结共8话")))
        assertEquals("更新至第0话", updateText(collectItem("已完结")))
        assertEquals("更新至第0话", updateText(collectItem(null)))
        // A null series id gives empty strings for title, cover URL and series id instead of
        // nulls.
        val item = BookShelfItem.fromCollectItem(collectItem(seriesId = null), 0, null, 0, 0, 0)
        assertEquals(listOf("", "", ""), listOf(item.title, item.coverUrl, item.seriesId))
    }

    /** Loads [seriesId] into a bookshelf with [existingRow] and the stored [bookId] at [page], [cancelled] mid-fetch. */
    private fun progress(seriesId: String, bookId: String? = null, page: Int = 0, existingRow: Boolean = false, cancelled: Boolean = false): Int? {
        val main = launchMain()
        main.findViewById<View>(R.id.tab_book).performClick()
        waitFor { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is BookFragment }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as BookFragment
        // A row seeded at 50 shows whether the load resets it or keeps it.
        if (existingRow) fragment.bookShelfItems.add(BookShelfItem("", "", "", seriesId, 50))
        bookId?.let { saveBookProgressPair(fragment.bookProgressStore, seriesId, it, page) }
        runBlocking {
            // UNDISPATCHED runs the load on this thread up to its first suspension, so cancel()
            // lands while the fetch is in flight; runBlocking then waits for the load to end.
            val load = launch(start = CoroutineStart.UNDISPATCHED) { fragment.loadBookProgressItem(collectItem(seriesId = seriesId)) }
            if (cancelled) load.cancel()
        }
        // The result is null when the shelf has no row.
        return fragment.bookShelfItems.singleOrNull()?.readProgress
    }

    @Test
    fun progressCountsFinishedBooksAndTheReadShareOfTheCurrentOne() {
        // s01 has two 2-page books: page 1 of the second gives 75 and page 0 of it gives 100. odd
        // contains a page-less book, giving 66 for odd~ch2 at page 1 and 0 for odd~extra. A stored
        // book from another series, or no stored book, gives 0.
        assertEquals(75, progress("s01", "s01~ch2", 1))
        assertEquals(100, progress("s01", "s01~ch2", 0))
        assertEquals(66, progress("odd", "odd~ch2", 1))
        assertEquals(0, progress("odd", "odd~extra", 1))
        assertEquals(0, progress("s01", "s02~ch1", 1))
        assertEquals(0, progress("s01"))
    }

    @Test
    fun emptyOrFailingSeriesOnlyResetsAnExistingRowAndACancelledLoadKeepsIt() {
        // With no books or a failing fetch no row is created, but an existing row is reset to 0; a
        // load cancelled mid-fetch leaves the row at 50.
        for (seriesId in listOf("none", "missing")) {
            assertNull(progress(seriesId))
            assertEquals(0, progress(seriesId, existingRow = true))
        }
        assertEquals(50, progress("s01", existingRow = true, cancelled = true))
    }
}
