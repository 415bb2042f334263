/*
 * Fetched per series; media.pagesCount is the last page reachable by tapping.
 */
package com.renbera.hani.homepage.bean

/**
 * 系列中的一本书，即一话（GET series/{id}/books）
 */
data class BookBean(
    val id: String,
    val number: String,
    val media: Media
) {
    data class Media(val pagesCount: Int)
}
