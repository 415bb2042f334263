/*
 * Renders a popularity ranking. Each row gets a 1-based rank badge on a coloured circle, the book
 * title, a fixed placeholder description, a score and a cover, and taps pass the cover view and
 * the book to the caller. onBindViewHolder hands the list position to bind, which uses it for both
 * the rank number and the badge colour. A missing score is replaced by a value computed from the
 * holder's adapter position.
 */
package com.renbera.hani.homepage.adapter

import android.graphics.drawable.GradientDrawable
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

/**
 * 热度排行列表的适配器
 */
class PassionRankAdapter(
    private var bookList: List<BookItemBean>,
    private val onItemClickListener: ((coverImage: ImageView, BookItemBean) -> Unit)? = null
) : RecyclerView.Adapter<PassionRankAdapter.ViewHolder>() {

    fun updateData(newList: List<BookItemBean>) {
        bookList = newList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        private val tvIndex: TextView = itemView.findViewById(R.id.tv_index)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)
        private val tvScore: TextView = itemView.findViewById(R.id.tv_score)

        fun bind(item: BookItemBean, index: Int) {
            // 设置序号
            tvIndex.text = (index + 1).toString()

            // 设置序号背景颜色
            val bg = GradientDrawable()
            // A new oval drawable is made on every bind, so setting one row's badge colour does
            // not affect any other row.
            bg.shape = GradientDrawable.OVAL
            bg.setColor(getIndexColor(index))
            tvIndex.background = bg

            // 设置标题
            tvTitle.text = item.name.ifEmpty { item.title }

            // 设置描述（模拟内容）
            tvDesc.text = "这是一部精彩的作品，故事情节跌宕起伏，人物形象生动鲜明。作者用细腻的笔触描绘了一个充满想象力的世界，让读者沉浸…"

            // 设置评分
            val score = if (item.score > 0) item.score else generateFallbackScore(adapterPosition)
            // A score of zero or below counts as missing. The fallback then subtracts 0.2 per
            // position from 9.8 and stops at 8.5, so position 3 gives 9.2, and position 7 gives
            // 8.5 instead of 8.4.
            tvScore.text = String.format("%.1f", score)

            // 加载封面图片
            if (item.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivCover, item.coverUrl)
            }else {
                ivCover.setImageResource(R.mipmap.ic_app)
            }
        }

        /**
         * 生成后备评分（当原始评分不存在时）
         * 注意：这里使用位置计算方式
         */
        private fun generateFallbackScore(position: Int): Double {
            return kotlin.math.max(8.5, 9.8 - position * 0.2)
        }

        /**
         * Indexes 0 to 3, which are ranks 1 to 4, each get their own badge colour, and every later
         * rank shares the last one.
         */
        private fun getIndexColor(pos: Int): Int = when (pos) {
            0 -> 0xFFFF9BB3.toInt()  // pink
            1 -> 0xFFB39BFF.toInt() // purple
            2 -> 0xFFFFC107.toInt() // yellow
            3 -> 0xFFCFD8DC.toInt() // blue gray
            else -> 0xFF90CAF9.toInt() // light blue
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rank_book, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = bookList[position]
        holder.bind(item, position)

        // 设置共享元素变换名称
        ViewCompat.setTransitionName(holder.ivCover, "coverTransition")

        // 设置点击事件
        holder.itemView.setOnClickListener {
            // The book captured here is the one bound at this moment, because the listener is
            // replaced on each bind.
            onItemClickListener?.invoke(holder.ivCover, item)
        }
    }

    override fun getItemCount(): Int = bookList.size
}
