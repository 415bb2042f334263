/*
 * Hosts the three bottom tabs. Each tab click builds a new fragment and swaps it into
 * fragment_container without adding a back-stack entry, so switching tabs discards the previous
 * tab's fragment and its state.
 */
package com.renbera.hani

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.renbera.hani.book.BookFragment
import com.renbera.hani.homepage.HomeFragment
import com.renbera.hani.mine.MineFragment

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.tab_home).setOnClickListener { showFragment(HomeFragment()) }
        findViewById<View>(R.id.tab_book).setOnClickListener { showFragment(BookFragment()) }
        findViewById<View>(R.id.tab_mine).setOnClickListener { showFragment(MineFragment()) }
        // The first tab is added only on a fresh start, because after recreation the fragment
        // manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            showFragment(HomeFragment())
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
