/*
 * Turns one collected series into a bookshelf entry: it fetches the series' books and saved
 * book/page pair on the IO dispatcher, derives a 0–100 reading percentage and writes the item into
 * bookShelfItems, notifying bookShelfAdapter. Entries are matched by seriesId, and only a
 * successful load can append a new one.
 */
package com.renbera.hani.book

import com.renbera.hani.book.bean.BookShelfItem
import com.renbera.hani.performance.CollectItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookFragment.loadBookProgressItem(collectItem: CollectItem) {
    // Without a seriesId nothing is loaded or changed.
    val seriesId = collectItem.seriesId ?: return
    try {
        val books = withContext(Dispatchers.IO) { fetchBooksBySeries(seriesId) }
        // With no books, an existing entry is only reset to zero progress.
        if (books.isNullOrEmpty()) {
            val item = BookShelfItem.fromCollectItem(collectItem, 0, null, 0, collectItem.episodeCount, 0)
            val idx = bookShelfItems.indexOfFirst { it.seriesId == seriesId }
            if (idx >= 0) { bookShelfItems[idx] = item; bookShelfAdapter.notifyItemChanged(idx) }
            return
        }
        val totalBooks = books.size
        // Book numbers that are not integers sort last.
        val sorted = books.sortedBy { it.number.toIntOrNull() ?: Int.MAX_VALUE }
        val (bookId, pageNumber) = withContext(Dispatchers.IO) { loadBookProgressPair(bookProgressStore, seriesId) }
        val currentBook = bookId?.let { id -> sorted.find { it.id == id } }
        val currentBookNumber = currentBook?.number?.toIntOrNull() ?: 0
        // Example: 4 books, current book 2, page 30 of 60 gives (1 + 0.5) / 4 × 100 = 37.
        val progress = if (totalBooks > 0 && currentBookNumber > 0) {
            if (currentBook != null && pageNumber > 0) {
                val totalPages = currentBook.media.pagesCount
                if (totalPages > 0) {
                    // Finished books plus the read fraction of the current one, as a share of the series
                    ((currentBookNumber - 1 + pageNumber.toFloat() / totalPages) / totalBooks * 100).toInt().coerceIn(0, 100)
                } else (currentBookNumber.toFloat() / totalBooks * 100).toInt().coerceIn(0, 100)
            } else (currentBookNumber.toFloat() / totalBooks * 100).toInt().coerceIn(0, 100)
        } else 0
        val item = BookShelfItem.fromCollectItem(collectItem, progress, bookId, pageNumber, totalBooks, currentBookNumber)
        val idx = bookShelfItems.indexOfFirst { it.seriesId == seriesId }
        if (idx >= 0) { bookShelfItems[idx] = item; bookShelfAdapter.notifyItemChanged(idx) }
        else { bookShelfItems.add(item); bookShelfAdapter.notifyItemInserted(bookShelfItems.size - 1) }
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of resetting the entry.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        val item = BookShelfItem.fromCollectItem(collectItem, 0, null, 0, collectItem.episodeCount, 0)
        val idx = bookShelfItems.indexOfFirst { it.seriesId == seriesId }
        if (idx >= 0) { bookShelfItems[idx] = item; bookShelfAdapter.notifyItemChanged(idx) }
    }
}
