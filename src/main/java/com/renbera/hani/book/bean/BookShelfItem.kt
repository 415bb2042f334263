/*
 * Holds the display data for one bookshelf row and builds it from a CollectItem plus reading state
 * supplied by the caller. The factory picks the update text by priority and turns null title,
 * cover and series ID into empty strings. It passes the other arguments through unchanged.
 */
package com.renbera.hani.book.bean

import com.renbera.hani.performance.CollectItem

/**
 * 书籍收藏项实体类
 */
data class BookShelfItem(
    val title: String,           // 书名
    val coverUrl: String,        // 封面图片URL
    val updateInfo: String,      // 更新信息
    val seriesId: String,        // 系列ID
    val readProgress: Int,       // 阅读进度
    val lastReadBookId: String? = null,  // 最后阅读的书籍ID
    val lastReadPage: Int = 0,           // 最后阅读的页数
    val totalChapters: Int = 0,          // 总章节数
    val currentChapter: Int = 0          // 当前章节
) {
    /**
     * Update text priority: a positive totalChapters wins (12 gives 更新至第12话). A positive
     * episodeCount from the CollectItem comes next. The item's own updateInfo text is used only
     * after both.
     */
    companion object {
        /**
         * 从收藏项创建书籍收藏项
         */
        fun fromCollectItem(
            collectItem: CollectItem,
            readProgress: Int,
            lastReadBookId: String?,
            lastReadPage: Int,
            totalChapters: Int,
            currentChapter: Int
        ): BookShelfItem {
            // 处理更新信息，将"集"替换为"话"
            val processedUpdateInfo = if (totalChapters > 0) {
                "更新至第${totalChapters}话"
            } else if (collectItem.episodeCount > 0) {
                "更新至第${collectItem.episodeCount}话"
            } else {
                // This branch runs only when both counts are zero or negative, so its fallback
                // strings print that non-positive episodeCount, for example 更新至第0话. A null
                // updateInfo also takes the default after the elvis.
                collectItem.updateInfo?.let { info ->
                    if (info.contains("集")) {
                        // "更新至 5集" becomes "更新至第5话". The second replace changes the text only when
                        // "更新至 " with the space is present.
                        info.replace("集", "话")
                            .replace("更新至 ", "更新至第")
                    } else if (!info.contains("话")) {
                        "更新至第${collectItem.episodeCount}话"
                    } else {
                        // Text that already uses 话 and has no 集 is kept as it is.
                        info
                    }
                } ?: "更新至第${collectItem.episodeCount}话"
            }
            
            // Null title, cover and series ID become "", so the adapter's isNotEmpty check shows
            // the default icon when a cover is missing.
            return BookShelfItem(
                title = collectItem.title ?: "",
                coverUrl = collectItem.coverUrl ?: "",
                updateInfo = processedUpdateInfo,
                seriesId = collectItem.seriesId ?: "",
                readProgress = readProgress,
                lastReadBookId = lastReadBookId,
                lastReadPage = lastReadPage,
                totalChapters = totalChapters,
                currentChapter = currentChapter
            )
        }
    }
}
