/*
 * Shows liked books as rows with a title, an author, a fixed placeholder description, a star line
 * and a score. Taps pass the cover view and the book on for a shared-element transition. Only full
 * replacement through updateData is offered. The score is not read from the book; the view holder
 * draws it at random each time a row is bound.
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

class LikeBookAdapter(
    private var bookList: List<BookItemBean>,
    private val onItemClickListener: ((coverImage: ImageView, BookItemBean) -> Unit)? = null
) : RecyclerView.Adapter<LikeBookAdapter.ViewHolder>() {

    fun updateData(newList: List<BookItemBean>) {
        bookList = newList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvAuthor: TextView = itemView.findViewById(R.id.tv_author)
        private val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)
        private val tvStars: TextView = itemView.findViewById(R.id.tv_stars)
        private val tvScore: TextView = itemView.findViewById(R.id.tv_score)

        fun bind(item: BookItemBean) {
            tvTitle.text = item.name.ifEmpty { item.title }
            // A blank author, including one made only of whitespace, falls back to the
            // unknown-author label.
            tvAuthor.text = if (item.author.isNotBlank()) "作者：${item.author}" else "作者：未知"
            tvDesc.text = "这是一部精彩的作品，故事情节跌宕起伏，人物形象生动鲜明。作者用细腻的笔触描绘了一个充满想象力的世界，让读者沉浸…"

            // 随机生成评分（4.0-5.0之间）
            val randomScore = generateRating()
            tvStars.text = "★★★★★" // 保持显示将所有星星设为满星
            // The random pick is an integer from 40 to 50 inclusive divided by 10, so it is always
            // one of 4.0, 4.1 and so on up to 5.0. For example, 43 gives 4.3. String.format uses
            // the default locale, so the decimal separator follows that locale.
            tvScore.text = String.format("%.1f", randomScore)

            // 加载封面图片
            if (item.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivCover, item.coverUrl)
            }else {
                ivCover.setImageResource(R.mipmap.ic_app)
            }
        }

        /**
         * 生成4.0到5.0之间的随机评分（保留一位小数）
         */
        private fun generateRating(): Double {
            // 生成40-50之间的随机数，然后除以10得到4.0-5.0的评分
            return ((40..50).random() / 10.0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_like_book, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = bookList[position]
        holder.bind(item)

        // 设置共享元素变换名称
        ViewCompat.setTransitionName(holder.ivCover, "coverTransition")

        // 设置点击事件
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(holder.ivCover, item)
        }
    }

    override fun getItemCount(): Int = bookList.size
}
