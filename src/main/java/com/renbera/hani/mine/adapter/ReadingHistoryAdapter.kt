/*
 * Shows reading history entries in a RecyclerView, each with a title and cover image, and reports
 * taps to an optional callback. The list is swapped wholesale through updateData.
 */
package com.renbera.hani.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.R
import com.renbera.hani.mine.ReadingHistoryItem
import com.renbera.hani.utils.ImageLoadUtil

class ReadingHistoryAdapter(
    private var historyList: List<ReadingHistoryItem>,
    private val onItemClick: ((ReadingHistoryItem) -> Unit)? = null
) : RecyclerView.Adapter<ReadingHistoryAdapter.ViewHolder>() {

    fun updateData(newList: List<ReadingHistoryItem>) {
        historyList = newList
        // The whole list is redrawn because there is no per-item diffing.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivBookCover: ImageView = itemView.findViewById(R.id.iv_book_cover)
        private val tvBookTitle: TextView = itemView.findViewById(R.id.tv_book_title)

        fun bind(item: ReadingHistoryItem) {
            tvBookTitle.text = item.bookName
            
            // An empty cover URL falls back to the app icon instead of going through the image
            // loader.
            if (item.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivBookCover, item.coverUrl)
            } else {
                ivBookCover.setImageResource(R.mipmap.ic_app)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reading_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = historyList[position]
        holder.bind(item)
        // Captures this position's item, so rebinding a recycled holder replaces the listener with
        // one for the new item; with a null callback, taps do nothing.
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = historyList.size
}
