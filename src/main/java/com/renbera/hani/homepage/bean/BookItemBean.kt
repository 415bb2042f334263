package com.renbera.hani.homepage.bean

/**
 * 书库中的一个系列（GET series?page=N）
 */
data class BookItemBean(
    val id: String,
    val name: String,
    val title: String,
    val author: String,
    val coverUrl: String,
    val score: Double,
    val description: String
)
