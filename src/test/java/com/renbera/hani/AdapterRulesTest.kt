/*
 * Checks the display rules of the list adapters without a server. Each adapter is attached to a
 * RecyclerView laid out tall enough to bind every row, and rows are read back by adapter position.
 * The checks cover ranking numbers, colours and fallback scores; author and rating text in the
 * like list; name and description fallbacks and append notifications in the category list; chapter
 * highlighting; shelf progress; and the click callbacks.
 */
package com.renbera.hani

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.book.adapter.BookShelfAdapter
import com.renbera.hani.book.bean.BookShelfItem
import com.renbera.hani.homepage.adapter.ClassBookAdapter
import com.renbera.hani.homepage.adapter.LikeBookAdapter
import com.renbera.hani.homepage.adapter.PassionRankAdapter
import com.renbera.hani.homepage.adapter.ReaderChapterAdapter
import com.renbera.hani.homepage.bean.BookBean
import com.renbera.hani.homepage.bean.BookItemBean
import com.renbera.hani.mine.ReadingHistoryItem
import com.renbera.hani.mine.adapter.ReadingHistoryAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AdapterRulesTest : AppTest() {

    /**
     * Items differ only in the fields a test sets; id and coverUrl are always fixed.
     */
    private fun book(name: String = "", title: String = "", author: String = "", score: Double = 0.0, description: String = "") =
        BookItemBean("id", name, title, author, "", score, description)

    /** Binds every row into a tall RecyclerView. */
    private fun RecyclerView.layOut() = apply {
        // The exact 1000x20000 size makes the linear layout bind every row read here;
        // findViewHolderForAdapterPosition would give null for rows left unbound.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 20000)
    }

    private fun laidOut(adapter: RecyclerView.Adapter<*>) = RecyclerView(RuntimeEnvironment.getApplication()).apply {
        layoutManager = LinearLayoutManager(context)
        this.adapter = adapter
    }.layOut()

    private fun RecyclerView.text(row: Int, id: Int) = row(row).findViewById<TextView>(id).text.toString()

    @Test
    fun rankShowsOneBasedNumbersTheirColoursAndFallbackScores() {
        // Eight rows: only the first has a score, and the other seven use 0.0 to reach the
        // fallback scores.
        val rank = laidOut(PassionRankAdapter(listOf(book(score = 7.5)) + List(7) { book() }))
        val colour = { row: Int -> (rank.row(row).findViewById<View>(R.id.tv_index).background as GradientDrawable).color!!.defaultColor }
        // Index labels are 1-based: positions 0, 3 and 4 show 1, 4 and 5.
        assertEquals(listOf("1", "4", "5"), listOf(0, 3, 4).map { rank.text(it, R.id.tv_index) })
        // These are the background colours of rows 0 to 5; rows 4 and 5 share one.
        assertEquals(listOf(0xFFFF9BB3, 0xFFB39BFF, 0xFFFFC107, 0xFFCFD8DC, 0xFF90CAF9, 0xFF90CAF9).map { it.toInt() }, (0..5).map(colour))
        // A nonzero score is shown as it is, while rows with score 0 show a fixed value by
        // position, e.g. row 1 shows 9.6 and row 7 shows 8.5.
        assertEquals(listOf("7.5", "9.6", "9.2", "8.5"), listOf(0, 1, 3, 7).map { rank.text(it, R.id.tv_score) })
    }

    @Test
    fun likeShowsAuthorOrUnknownAndARatingFromFourToFive() {
        // A blank author counts as missing and gets the fallback label.
        val like = laidOut(LikeBookAdapter(listOf(book(author = "林"), book(author = " "))))
        assertEquals(listOf("作者：林", "作者：未知"), (0..1).map { like.text(it, R.id.tv_author) })
        // For a zero score the rating only has to fall between 4.0 and 5.0.
        assertTrue(like.text(0, R.id.tv_score).toDouble() in 4.0..5.0)
    }

    @Test
    fun classPrefersNameHasADefaultDescriptionAndAppends() {
        // The first item has a name, a title and a description; the second has only a title.
        val adapter = ClassBookAdapter(listOf(book("名", "题", description = "简介"), book(title = "题")))
        val list = laidOut(adapter)
        assertEquals(listOf("名", "题"), (0..1).map { list.text(it, R.id.tv_book_title) })
        assertEquals("简介", list.text(0, R.id.tv_book_desc))
        // An empty description gets a default text, and only its start is checked.
        assertTrue(list.text(1, R.id.tv_book_desc).startsWith("这是一部精彩的作品"))
        // Appending 3 items to 2 must report one inserted range (2, 3); notifyDataSetChanged would
        // leave this at (0, 0).
        var inserted = 0 to 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted = positionStart to itemCount }
        })
        adapter.addData(List(3) { book() })
        assertEquals(2 to 3, inserted)
        assertEquals(5, adapter.itemCount)
    }

    @Test
    fun chapterHighlightMovesToTheClickedChapter() {
        var clicked: BookBean? = null
        val chapters = List(2) { BookBean("b$it", "$it", BookBean.Media(1)) }
        val list = laidOut(ReaderChapterAdapter(chapters, "b0") { clicked = it })
        list.row(1).performClick()
        // The list is laid out again so both rows rebind with the new selection.
        list.layOut()
        val title = { row: Int -> list.row(row).findViewById<TextView>(R.id.tv_chapter_title) }
        assertEquals(listOf(false, true), (0..1).map { title(it).isSelected })
        // Selected and unselected titles use different text colours.
        assertEquals(listOf(0xFF222222.toInt(), 0xFFFFFFFF.toInt()), (0..1).map { title(it).currentTextColor })
        assertEquals(chapters[1], clicked)
    }

    @Test
    fun bookshelfShowsPercentAndContinuesWithItsItem() {
        var continued: BookShelfItem? = null
        // The last two arguments are the series id and a read progress of 45.
        val item = BookShelfItem("书", "", "更新至第2话", "s01", 45)
        val shelf = laidOut(BookShelfAdapter(listOf(item)) { continued = it })
        assertEquals("45%", shelf.text(0, R.id.tv_progress_percent))
        assertEquals(45, shelf.row(0).findViewById<ProgressBar>(R.id.progress_bar).progress)
        shelf.row(0).findViewById<View>(R.id.btn_continue_read).performClick()
        assertEquals(item, continued)
    }

    @Test
    fun historyRowClickGivesItsItem() {
        var opened: ReadingHistoryItem? = null
        val items = List(2) { ReadingHistoryItem("s$it", "书$it", "", 0) }
        // Row 1 is tapped to show that the callback gets that row's item, not the first one.
        laidOut(ReadingHistoryAdapter(items) { opened = it }).row(1).performClick()
        assertEquals(items[1], opened)
    }
}
