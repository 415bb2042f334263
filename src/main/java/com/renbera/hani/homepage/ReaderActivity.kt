/*
 * Shows one series: a collect toggle, a horizontal chapter list and one page image at a time. The
 * series id, title and cover come from intent extras. Opening records a history entry at once,
 * then a coroutine fetches the books off the main thread, sorts them and builds the chapter list.
 * Every page shown goes through showPage, which saves the book and page as the series' progress,
 * so reopening the series resumes there. All callers open this screen through the companion's
 * start.
 */
package com.renbera.hani.homepage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.R
import com.renbera.hani.book.bookProgressStore
import com.renbera.hani.book.fetchBooksBySeries
import com.renbera.hani.book.loadBookProgressPair
import com.renbera.hani.book.saveBookProgressPair
import com.renbera.hani.homepage.adapter.ReaderChapterAdapter
import com.renbera.hani.homepage.bean.AnimeItem
import com.renbera.hani.homepage.bean.BookBean
import com.renbera.hani.mine.ReadingHistoryManager
import com.renbera.hani.performance.CollectManager
import com.renbera.hani.utils.ImageLoadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 阅读页：收藏按钮、章节列表和当前页；点击页面翻到下一页
 */
class ReaderActivity : FragmentActivity() {

    private lateinit var seriesId: String
    private lateinit var ivPage: ImageView
    private lateinit var tvPage: TextView
    /**
     * Empty until the fetch succeeds; the collect button stores its size, so collecting earlier
     * records 0 books.
     */
    private var books: List<BookBean> = emptyList()
    /**
     * Null until a chapter or the stored progress is shown, so page taps before that do nothing.
     */
    private var currentBook: BookBean? = null
    /**
     * The page of currentBook that is on screen; showPage keeps it in step with the progress
     * store.
     */
    private var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        // Missing extras become empty strings instead of failing.
        seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val coverUrl = intent.getStringExtra(EXTRA_COVER_URL) ?: ""
        setTitle(title)
        // The history entry is recorded on every open, even when the book fetch fails later.
        ReadingHistoryManager.getInstance(this).addReadingHistory(seriesId, title, coverUrl)

        val collectManager = CollectManager.getInstance(this)
        val btnCollect = findViewById<Button>(R.id.btn_collect)
        // Collected state is looked up by title, both here and in the click handler.
        val showCollectState = {
            btnCollect.text = if (collectManager.isCollected(title)) "已收藏" else "收藏"
        }
        showCollectState()
        btnCollect.setOnClickListener {
            if (collectManager.isCollected(title)) {
                collectManager.removeCollect(title)
            } else {
                // The book count of the loaded series becomes the episode count, e.g. a series
                // with two books stores 2.
                collectManager.addCollect(AnimeItem(0, title, coverUrl, books.size), seriesId = seriesId)
            }
            showCollectState()
        }

        ivPage = findViewById(R.id.iv_page)
        tvPage = findViewById(R.id.tv_page)
        // Until a chapter page is shown, the cover fills the page view, or the app icon when there
        // is no cover URL.
        if (coverUrl.isNotEmpty()) {
            ImageLoadUtil.showImgWithDefault(ivPage, coverUrl)
        } else {
            ivPage.setImageResource(R.mipmap.ic_app)
        }
        ivPage.setOnClickListener {
            // A tap advances one page within the current book only. On the last page (currentPage
            // == pagesCount) the tap is ignored, so 2/2 stays 2/2. It never moves on to the next
            // book.
            currentBook?.let { if (currentPage < it.media.pagesCount) showPage(it, currentPage + 1) }
        }

        lifecycleScope.launch {
            try {
                // Books are sorted by number as an integer, and numbers that do not parse go last
                // (Int.MAX_VALUE). For example "10", "2" and "x" sort as 2, 10, x instead of in
                // string order.
                books = withContext(Dispatchers.IO) { fetchBooksBySeries(this@ReaderActivity, seriesId) }
                    .sortedBy { it.number.toIntOrNull() ?: Int.MAX_VALUE }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the chapter list never gets an adapter and no page is shown.
                return@launch
            }
            // Progress is read after the fetch so the adapter can highlight the stored book.
            val (bookId, page) = loadBookProgressPair(bookProgressStore(this@ReaderActivity), seriesId)
            findViewById<RecyclerView>(R.id.rv_chapter).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Tapping a chapter always opens its page 1.
                adapter = ReaderChapterAdapter(books, bookId) { showPage(it, 1) }
            }
            // The reader resumes only when the stored book is in this series' list; otherwise the
            // cover stays.
            books.find { it.id == bookId }?.let { showPage(it, page) }
        }
    }

    /**
     * Shows "page/pagesCount" (e.g. "1/2") and loads server_url + "books/<id>/pages/<page>".
     * Progress is saved on every call: chapter taps, page turns and restores alike.
     */
    private fun showPage(book: BookBean, page: Int) {
        currentBook = book
        currentPage = page
        tvPage.text = "$page/${book.media.pagesCount}"
        ImageLoadUtil.showImgWithDefault(ivPage, getString(R.string.server_url) + "books/${book.id}/pages/$page")
        saveBookProgressPair(bookProgressStore(this), seriesId, book.id, page)
    }

    companion object {
        /**
         * The keys are private, so the extras only match what onCreate reads when callers go
         * through start.
         */
        private const val EXTRA_SERIES_ID = "seriesId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_COVER_URL = "coverUrl"

        /**
         * 打开某系列的阅读页；cover 为共享元素（coverTransition）
         */
        fun start(activity: Activity, seriesId: String, title: String, coverUrl: String, cover: View? = null) {
            val intent = Intent(activity, ReaderActivity::class.java)
                .putExtra(EXTRA_SERIES_ID, seriesId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_COVER_URL, coverUrl)
            // Without a cover view, options is null and the activity opens with no scene
            // transition.
            val options = cover?.let {
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, it, "coverTransition").toBundle()
            }
            activity.startActivity(intent, options)
        }
    }
}
