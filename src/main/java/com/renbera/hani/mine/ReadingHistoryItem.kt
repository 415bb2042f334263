package com.renbera.hani.mine

/**
 * 阅读历史项
 */
data class ReadingHistoryItem(
    val seriesId: String,
    val bookName: String,
    val coverUrl: String,
    val timestamp: Long
)
