/*
 * Loads the series catalogue page by page and feeds three lists from it. The first page fills the
 * ranking (highest score first), the like list (shuffled) and the category list; later pages only
 * append to the category list. The category list's scroll listener drives paging. The loading and
 * lastPageLoaded flags keep at most one request in flight and stop requesting after an empty page.
 * A failed request leaves nextPage unchanged, so the next scroll to the bottom retries the same
 * page.
 */
package com.renbera.hani.homepage

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.R
import com.renbera.hani.homepage.adapter.ClassBookAdapter
import com.renbera.hani.homepage.adapter.LikeBookAdapter
import com.renbera.hani.homepage.adapter.PassionRankAdapter
import com.renbera.hani.homepage.bean.BookItemBean
import com.renbera.hani.utils.HttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首页：热度排行、猜你喜欢、分类列表（滑到底部加载下一页）
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * All three adapters share this callback. The shown title falls back to the series title when
     * name is empty, and the tapped cover becomes the shared element of the transition.
     */
    private val openReader = { cover: ImageView, book: BookItemBean ->
        ReaderActivity.start(requireActivity(), book.id, book.name.ifEmpty { book.title }, book.coverUrl, cover)
    }
    private val passionRankAdapter = PassionRankAdapter(emptyList(), openReader)
    private val likeBookAdapter = LikeBookAdapter(emptyList(), openReader)
    private val classBookAdapter = ClassBookAdapter(emptyList(), openReader)
    /**
     * The page to request next; the value 0 also tells loadNextPage that the first page is being
     * handled.
     */
    private var nextPage = 0
    private var loading = false
    private var lastPageLoaded = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.rv_rank).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = passionRankAdapter
        }
        view.findViewById<RecyclerView>(R.id.rv_like).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = likeBookAdapter
        }
        view.findViewById<RecyclerView>(R.id.rv_class).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = classBookAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false at the bottom, and this fires on every
                    // scroll event there; the loading and lastPageLoaded checks drop the repeats.
                    if (!recyclerView.canScrollVertically(1)) loadNextPage()
                }
            })
        }
        loadNextPage()
    }

    /**
     * 第一页同时填充三个列表；之后的页追加到分类列表，空页表示没有更多
     */
    private fun loadNextPage() {
        // This runs on the main thread only, so the flags are checked and set without racing.
        if (loading || lastPageLoaded) return
        loading = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val books = withContext(Dispatchers.IO) {
                    // requireContext() runs inside the IO block; if the fragment has detached by
                    // then it throws and the catch below handles it.
                    HttpUtil.get<List<BookItemBean>>(requireContext(), "series?page=$nextPage")
                }
                if (books.isEmpty()) {
                    lastPageLoaded = true
                } else {
                    if (nextPage == 0) {
                        passionRankAdapter.updateData(books.sortedByDescending { it.score })
                        likeBookAdapter.updateData(books.shuffled())
                    }
                    classBookAdapter.addData(books)
                    // The page counter advances only after a non-empty page, e.g. page 0 arrives
                    // and nextPage becomes 1.
                    nextPage++
                }
            } catch (e: Exception) {
                // Network and parse errors are only logged, and lastPageLoaded stays false so a
                // later scroll retries.
                e.printStackTrace()
            } finally {
                // The flag is cleared on every path so the next bottom scroll can request again.
                loading = false
            }
        }
    }
}
