/*
 * Lists chapters by their number text and highlights the one whose id matches selectedBookId with
 * white text and the selected state. Tapping a row makes it the new selection inside the adapter
 * and redraws every row so the old highlight clears. It then passes the chapter to onChapterClick.
 */
package com.renbera.hani.homepage.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renbera.hani.R
import com.renbera.hani.homepage.bean.BookBean

class ReaderChapterAdapter(
    private val bookSortedList: List<BookBean>,
    private var selectedBookId: String?,
    private val onChapterClick: (BookBean) -> Unit
) : RecyclerView.Adapter<ReaderChapterAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_chapter_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chapter_reader, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val chapter = bookSortedList[position]
        holder.title.text = chapter.number
        val selected = chapter.id == selectedBookId
        holder.title.isSelected = selected
        holder.title.setTextColor(
            if (selected) Color.WHITE else 0xFF222222.toInt()
        )

        holder.itemView.setOnClickListener {
            selectedBookId = chapter.id
            // A full refresh is used because the position of the previous selection is not stored.
            // It runs before the callback, so the highlight is already updated when the callback
            // runs.
            notifyDataSetChanged()
            onChapterClick(chapter)
        }
    }

    override fun getItemCount(): Int = bookSortedList.size
}
