/*
 * Shows the reading history as a list and reopens a series from a tapped entry. The list is
 * reloaded from ReadingHistoryManager on every resume, so entries the reader adds appear on
 * return.
 */
package com.renbera.hani.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.homepage.ReaderActivity
import com.renbera.hani.mine.adapter.ReadingHistoryAdapter

/**
 * 我的：阅读历史
 */
class MineFragment : Fragment() {

    private val historyAdapter = ReadingHistoryAdapter(emptyList()) {
        // The entry's bookName becomes the reader's title; no cover view is passed, so there is no
        // transition.
        ReaderActivity.start(requireActivity(), it.seriesId, it.bookName, it.coverUrl)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = historyAdapter
        }

    override fun onResume() {
        super.onResume()
        historyAdapter.updateData(ReadingHistoryManager.getInstance(requireContext()).getReadingHistoryList())
    }
}
