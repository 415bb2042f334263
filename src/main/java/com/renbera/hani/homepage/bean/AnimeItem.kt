package com.renbera.hani.homepage.bean

/**
 * 收藏的作品
 */
data class AnimeItem(
    val id: Int,
    val title: String,
    val imageUrl: String?,
    val episodeCount: Int
)
