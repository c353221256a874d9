/*
 * Supplies a pager with fragments and tab titles kept in two parallel lists, so index n of each
 * belongs to the same page.
 */
package com.app.friendzone.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerPendingAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val fragments: ArrayList<Fragment> = ArrayList()
    private val tabTitles: ArrayList<String> = ArrayList()

    /**
     * Adds to both lists together, keeping them the same length; getCount reads only the fragment
     * list.
     */
    fun pushFragment(fragment: Fragment, tabTitle: String) {
        fragments.add(fragment)
        tabTitles.add(tabTitle)
    }

    override fun getCount(): Int = this.fragments.size

    override fun getItem(position: Int): Fragment = this.fragments[position]

    override fun getPageTitle(position: Int): String = this.tabTitles[position]

}
