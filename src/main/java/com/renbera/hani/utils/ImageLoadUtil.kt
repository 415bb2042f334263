/*
 * Loads a URL into an ImageView with Glide. The app icon serves as both the placeholder and the
 * error image, so the icon stays on screen while loading and after a failed load.
 */
package com.renbera.hani.utils

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.renbera.hani.R

object ImageLoadUtil {

    /**
     * 加载图片，加载中和失败时显示应用图标
     */
    fun showImgWithDefault(imageView: ImageView, url: String) {
        val appIcon = ContextCompat.getDrawable(imageView.context, R.mipmap.ic_app)
        Glide.with(imageView)
            .load(url)
            .placeholder(appIcon)
            .error(appIcon)
            .into(imageView)
    }
}
