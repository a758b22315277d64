/*
 * Builds a two-page swipe screen whose pages, chat and info, are switched by tabs. onCreate must
 * set the ViewPager2 adapter before TabLayoutMediator.attach, which needs an adapter and creates
 * one tab per page. Tab widths can only be adjusted after that, because attach creates the tab
 * views.
 */
package com.syrizo.onetsapp

import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        adaptViewPager()
        tabMediator()
        // Must follow tabMediator, since tab views at positions 0 and 1 exist only after attach.
        setTabsWidth()
    }

    private fun setTabsWidth() {
        setTabWidthAsWeight(findViewById<TabLayout>(R.id.tabLayout), 0)
        setTabWidthAsWeight(findViewById<TabLayout>(R.id.tabLayout), 1)
    }

    // Lets the tab at the given position share the layout width by weight
    private fun setTabWidthAsWeight(tabLayout: TabLayout, tabPosition: Int) {
        // Relies on the TabLayout's first child being the LinearLayout strip that holds the tab
        // views.
        val linearLayout = tabLayout.getChildAt(0) as LinearLayout
        val tabLinearLayout = linearLayout.getChildAt(tabPosition) as LinearLayout
        val layoutParams = tabLinearLayout.layoutParams as LinearLayout.LayoutParams
        layoutParams.weight = 1f
        // Width 0 with weight 1 on both tabs splits the strip into equal halves.
        layoutParams.width = 0
        tabLinearLayout.layoutParams = layoutParams
    }

    private fun adaptViewPager() {
        // Two pages, matching the two tab positions in setTabsWidth and the two branches in
        // ViewPagerAdapter.
        var itemsCount = 2
        val adapter = ViewPagerAdapter(this, itemsCount)
        val chatViewPager = findViewById<ViewPager2>(R.id.chatViewPager)
        chatViewPager.adapter = adapter
    }

    private fun tabMediator() {
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout), findViewById<ViewPager2>(R.id.chatViewPager), object: TabLayoutMediator.TabConfigurationStrategy{
            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                // Position 0 is ChatFragment in ViewPagerAdapter, so its tab is labelled CHAT and
                // every other position INFO.
                if (position == 0) {
                    tab.text = "CHAT"
                } else {
                    tab.text = "INFO"
                }
            }
        }).attach()
    }
}
