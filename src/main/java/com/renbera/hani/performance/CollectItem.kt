/*
 * One favourite entry as written to and read back from the stored JSON list by CollectManager.
 */
package com.renbera.hani.performance

data class CollectItem(
    val title: String?,
    val coverUrl: String?,
    val collectTime: String?,
    val updateInfo: String?,
    val id: Int = 0,
    val episodeCount: Int = 0,
    val description: String? = "",
    val year: String? = "",
    val status: String? = "",
    val seriesId: String? = ""
)
