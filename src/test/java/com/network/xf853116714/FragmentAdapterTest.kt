/*
 * Checks that FragmentAdapter gives a ViewPager the fragments and titles it was built with, in
 * order. It also checks that the pager adds a page only once it is current or next to the current
 * page.
 */
package com.network.xf853116714

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import com.network.xf853116714.ui.FragmentAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentAdapterTest {
    @Test
    fun pagerShowsThePagesAndTitlesItIsGiven() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val pages = listOf(Fragment(), Fragment(), Fragment())
        val adapter = FragmentAdapter(activity.supportFragmentManager, pages, listOf("全球线路", "游戏专线", "会员"))
        val pager = ViewPager(activity)
        // The pager needs a view id before its fragments can be added into it through the fragment
        // manager.
        pager.id = View.generateViewId()
        activity.setContentView(pager)
        pager.adapter = adapter
        // Runs the pending fragment transactions so isAdded reflects the pager's first layout.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, adapter.count)
        assertEquals(listOf("全球线路", "游戏专线", "会员"), (0 until 3).map { adapter.getPageTitle(it).toString() })
        assertSame(pages[2], adapter.getItem(2))
        assertTrue(pages[0].isAdded)
        // With ViewPager's default offscreen limit of 1, pages 0 and 1 are added at start and page
        // 2 only after the pager moves to it.
        assertFalse(pages[2].isAdded)

        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pages[2].isAdded)
    }
}
