/*
 * Feeds a fixed list of fragments to a pager; titles are looked up by the same index, so mTitles
 * needs at least as many entries as mFragments.
 */
package com.network.xf853116714.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class FragmentAdapter(
    fm: FragmentManager,
    private val mFragments: List<Fragment>,
    private val mTitles: List<String>
) :
    FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }

    /**
     * Page count comes from mFragments alone.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return mTitles[position]
    }
}
