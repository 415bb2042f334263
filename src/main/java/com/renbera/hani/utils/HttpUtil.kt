/*
 * A blocking GET helper that reads the whole response body with URL.readText and parses it with
 * Gson. Because T is reified, the TypeToken keeps generic types such as List<BookItemBean>.
 * Network and parse errors reach the caller.
 */
package com.renbera.hani.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renbera.hani.R
import java.net.URL

object HttpUtil {

    /**
     * GET 书库服务器（server_url）上的 path，把返回的 JSON 解析为 T；在IO线程调用
     */
    inline fun <reified T> get(context: Context, path: String): T {
        val json = URL(context.getString(R.string.server_url) + path).readText()
        return Gson().fromJson(json, object : TypeToken<T>() {}.type)
    }
}
