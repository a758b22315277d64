/*
 * Supplies the pager's pages: position 0 is a ChatFragment and every other position a
 * StoryFragment, with the page count fixed by the constructor argument.
 */
package com.syrizo.onetsapp

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerAdapter(activity: AppCompatActivity, val itemsCount: Int): FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        return itemsCount
    }
    override fun createFragment(position: Int): Fragment {
        if (position == 0) {
            return ChatFragment.getInstance()
        } else {
            return StoryFragment.getInstance()
        }
    }
}
