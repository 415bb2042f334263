/*
 * Binds a list of BookItemBean entries into rows showing a cover, a title and a description in a
 * RecyclerView. Row taps are reported together with the cover ImageView so the caller can run a
 * shared-element transition. The list can be swapped out with updateData or extended with addData.
 * Both replace the held list reference instead of changing it in place, then send the matching
 * change notice.
 */
package com.renbera.hani.homepage.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.renbera.hani.R
import com.renbera.hani.homepage.bean.BookItemBean
import com.renbera.hani.utils.ImageLoadUtil

class ClassBookAdapter(
    private var bookList: List<BookItemBean>,
    private val onItemClickListener: ((coverImage: ImageView,BookItemBean) -> Unit)? = null
) : RecyclerView.Adapter<ClassBookAdapter.ClassBookViewHolder>() {

    // 更新全部数据
    fun updateData(newBookList: List<BookItemBean>) {
        // The new list is kept as given and every row is rebound, since no diff is computed.
        this.bookList = newBookList
        notifyDataSetChanged()
    }

    // 追加新数据
    fun addData(newBooks: List<BookItemBean>) {
        // The old size is the first inserted index. With 10 rows and 5 new books, rows 10 to 14
        // are announced as inserted and rows 0 to 9 are left untouched.
        val startPosition = bookList.size
        bookList = bookList + newBooks
        notifyItemRangeInserted(startPosition, newBooks.size)
    }

    class ClassBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBookCover: ImageView = itemView.findViewById(R.id.iv_book_cover)
        private val tvBookTitle: TextView = itemView.findViewById(R.id.tv_book_title)
        private  val tvBookDesc: TextView = itemView.findViewById(R.id.tv_book_desc)
        private val defaultDesc: String = "这是一部精彩的作品，故事情节跌宕起伏，人物形象生动鲜明。作者用细腻的笔触描绘了一个充满想象力的世界，让读者沉浸其中。无论是剧情发展还是角色塑造都展现了作者深厚的创作功底，值得细细品味。"

        fun bind(book: BookItemBean) {
            tvBookTitle.text = book.name.ifEmpty { book.title }
            tvBookDesc.text = if (book.description.isNotEmpty()) book.description else defaultDesc
            // Both branches set the image so that a recycled holder does not keep showing the
            // previous book's cover.
            if (book.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivBookCover, book.coverUrl)
            }else{
                ivBookCover.setImageResource(R.mipmap.ic_app)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassBookViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_class_book, parent, false)
        return ClassBookViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClassBookViewHolder, position: Int) {
        val book = bookList[position]
        holder.bind(book)

        // 设置共享元素变换名称，使用固定名称
        ViewCompat.setTransitionName(holder.ivBookCover,"coverTransition")

        // 设置点击事件
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(holder.ivBookCover,book)
        }
    }

    override fun getItemCount(): Int = bookList.size
}
