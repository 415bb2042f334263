/*
 * Shows bookshelf entries in a RecyclerView. Each row is inflated from item_book_shelf, and its
 * holder looks up the child views once. On each bind the holder fills those views from the item at
 * that position. updateData swaps in a whole new list and redraws every row. A tap on a row's
 * continue-read button passes that row's item to the optional callback.
 */
package com.renbera.hani.book.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renbera.hani.R
import com.renbera.hani.book.bean.BookShelfItem
import com.renbera.hani.utils.ImageLoadUtil

/**
 * 书籍收藏列表适配器
 */
class BookShelfAdapter(
    private var bookList: List<BookShelfItem>,
    private val onContinueReadClick: ((BookShelfItem) -> Unit)? = null
) : RecyclerView.Adapter<BookShelfAdapter.BookShelfViewHolder>() {

    /**
     * notifyDataSetChanged rebinds every visible row with no per-item diff. Without it, the rows
     * and getItemCount could disagree with the new list.
     */
    fun updateData(newBookList: List<BookShelfItem>) {
        bookList = newBookList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookShelfViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_book_shelf, parent, false)
        return BookShelfViewHolder(view)
    }

    /**
     * The click listener is set again on every bind, so a recycled row's button reports the item
     * now at this position, not the one it showed before. When no callback was given, the tap does
     * nothing.
     */
    override fun onBindViewHolder(holder: BookShelfViewHolder, position: Int) {
        val book = bookList[position]
        holder.bind(book)
        
        // 设置继续阅读按钮点击事件
        holder.itemView.findViewById<TextView>(R.id.btn_continue_read)
            .setOnClickListener {
                onContinueReadClick?.invoke(book)
            }
    }

    override fun getItemCount(): Int = bookList.size

    /**
     * Caches the five child views when the holder is created, so bind does not search the view
     * tree each time.
     */
    class BookShelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        private val ivBookCover: ImageView = itemView.findViewById(R.id.iv_book_cover)
        private val tvBookTitle: TextView = itemView.findViewById(R.id.tv_book_title)
        private val tvUpdateInfo: TextView = itemView.findViewById(R.id.tv_update_info)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        private val tvProgressPercent: TextView = itemView.findViewById(R.id.tv_progress_percent)

        fun bind(book: BookShelfItem) {
            // 设置书名
            tvBookTitle.text = book.title
            
            // 设置更新信息
            tvUpdateInfo.text = book.updateInfo
            
            // 设置阅读进度
            progressBar.progress = book.readProgress
            // The same integer drives both the bar and the label, so 42 fills the bar to 42 and
            // shows "42%".
            tvProgressPercent.text = "${book.readProgress}%"
            
            // 设置封面图片
            if (book.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivBookCover, book.coverUrl)
            } else {
                // An empty cover URL sets the app icon directly, so a recycled row never keeps the
                // previous book's cover.
                ivBookCover.setImageResource(R.mipmap.ic_app)
            }
        }
    }
}
