/*
 * Keeps each series' reading progress in SharedPreferences and shows the bookshelf of collected
 * series. Progress is two keys per series, "<seriesId>_book_id" and "<seriesId>_page". The reader
 * writes them together and reads them back when a series opens. On each resume the shelf is
 * rebuilt from the collect list straight away, then a coroutine tied to the view lifecycle loads
 * progress for every collected series in turn.
 */
package com.renbera.hani.book

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.book.adapter.BookShelfAdapter
import com.renbera.hani.book.bean.BookShelfItem
import com.renbera.hani.homepage.ReaderActivity
import com.renbera.hani.homepage.bean.BookBean
import com.renbera.hani.performance.CollectManager
import com.renbera.hani.utils.HttpUtil
import kotlinx.coroutines.launch

/**
 * 阅读进度：每个系列最后阅读的书籍ID与页码
 */
fun bookProgressStore(context: Context): SharedPreferences =
    context.getSharedPreferences("book_progress_prefs", Context.MODE_PRIVATE)

/**
 * With nothing stored this returns (null, 0). The two values live under separate keys and only
 * match because saveBookProgressPair writes both in one edit.
 */
fun loadBookProgressPair(store: SharedPreferences, seriesId: String): Pair<String?, Int> =
    store.getString("${seriesId}_book_id", null) to store.getInt("${seriesId}_page", 0)

fun saveBookProgressPair(store: SharedPreferences, seriesId: String, bookId: String, page: Int) {
    // apply() writes to disk asynchronously, but the next read in this process already sees the
    // new values.
    store.edit().putString("${seriesId}_book_id", bookId).putInt("${seriesId}_page", page).apply()
}

/**
 * 系列的全部书籍；在IO线程调用
 */
fun fetchBooksBySeries(context: Context, seriesId: String): List<BookBean> =
    HttpUtil.get(context, "series/$seriesId/books")

/**
 * 书架：每个收藏的系列及其阅读进度
 */
class BookFragment : Fragment() {

    val bookShelfItems = mutableListOf<BookShelfItem>()
    // The adapter calls this with a row's item when the user asks to continue; the reader then
    // resumes from the stored progress for that series.
    val bookShelfAdapter = BookShelfAdapter(bookShelfItems) {
        ReaderActivity.start(requireActivity(), it.seriesId, it.title, it.coverUrl)
    }
    // This is a getter, so every access calls requireContext() and throws when the fragment is not
    // attached.
    val bookProgressStore: SharedPreferences
        get() = bookProgressStore(requireContext())

    // This is a blocking network call, so it must be called off the main thread.
    fun fetchBooksBySeries(seriesId: String): List<BookBean> = fetchBooksBySeries(requireContext(), seriesId)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = bookShelfAdapter
        }

    override fun onResume() {
        super.onResume()
        val collectList = CollectManager.getInstance(requireContext()).getCollectList()
        // The list is rebuilt from scratch on every resume, so series collected or removed in the
        // reader appear when returning here.
        bookShelfItems.clear()
        collectList.mapTo(bookShelfItems) {
            BookShelfItem.fromCollectItem(it, 0, null, 0, it.episodeCount, 0)
        }
        bookShelfAdapter.notifyDataSetChanged()
        // The loads run one after another in collect-list order and stop when the view is
        // destroyed, because the scope belongs to viewLifecycleOwner.
        viewLifecycleOwner.lifecycleScope.launch {
            collectList.forEach { loadBookProgressItem(it) }
        }
    }
}
