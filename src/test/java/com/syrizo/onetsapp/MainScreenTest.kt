/*
 * Checks the main screen for the signed-in user ana: its two tabs and their fragments, the chat
 * list built from each conversation's newest message, and the info tab's live counts. The last
 * test checks that writes made after the screen is destroyed do not reach its tabs in a way that
 * throws.
 */
package com.syrizo.onetsapp

import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainScreenTest : AppTest() {
    private fun mainScreen(): MainActivity {
        signIn("ana")
        return start(MainActivity::class.java)
    }

    @Test
    fun tabsChatAndInfoShareTheWidthOverTheirPages() {
        val screen = mainScreen()
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("CHAT", "INFO"), (0..1).map { tabs.getTabAt(it)!!.text })
        val (chat, info) = (0..1).map { tabs.getTabAt(it)!!.view }
        assertTrue(chat.width > 0)
        assertEquals(chat.width, info.width)
        // Only the chat page's fragment exists at first, and the info page's StoryFragment appears
        // once the pager moves to item 1.
        assertTrue(screen.supportFragmentManager.fragments.single() is ChatFragment)
        screen.findViewById<ViewPager2>(R.id.chatViewPager).currentItem = 1
        idle()
        assertTrue(screen.supportFragmentManager.fragments.any { it is StoryFragment })
    }

    @Test
    fun chatListShowsEachConversationAndOpensItsChat() {
        val screen = mainScreen()
        assertEquals("No Messages Yet!", text(screen, R.id.chatText))
        message("ana", "c1", "bob", "bob", "hi", "2026-01-01 10:00:00")
        // The message is written after the screen opened, so the row comes from a live listener,
        // and each row reads as talking_to, a colon and the text.
        assertEquals(listOf("bob: hi"), rows(screen, R.id.chatList))
        tapRow(screen, R.id.chatList, 0)
        assertChatOpened("ana", "bob")
    }

    @Test
    fun chatRowsTakeTheNewestMessageMarkYoursAndCutLongTexts() {
        message("ana", "c1", "bob", "bob", "older", "2026-01-01 10:00:00")
        message("ana", "c1", "bob", "ana", "newer", "2026-01-02 09:00:00")
        message("ana", "c2", "cy", "ana", "older", "2026-01-01 10:00:00")
        message("ana", "c2", "cy", "cy", "newer", "2026-01-01 10:00:01")
        // Thirty characters are cut to the first 24 followed by three dots. The two c2 dates
        // differ only by one second, so the comparison must include seconds. Bob's newest message
        // is ana's own, so it is shown with (you).
        message("ana", "c3", "dan", "dan", "a".repeat(30), "2026-01-01 10:00:00")
        assertEquals(
            listOf("bob: (you) newer", "cy: newer", "dan: " + "a".repeat(24) + "..."),
            rows(mainScreen(), R.id.chatList)
        )
    }

    @Test
    fun infoTabShowsTheIdAndKeepsTheCountsUpToDate() {
        val screen = mainScreen()
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        val info = screen.supportFragmentManager.fragments.first { it is StoryFragment }.requireView()
        fun shown(id: Int) = info.findViewById<TextView>(id).text.toString()
        assertEquals("ana", shown(R.id.usernameText))
        fb.child("people/ana/friends/bob").setValue("active")
        fb.child("people/ana/friends/cy").setValue("active")
        message("ana", "c1", "bob", "bob", "hi", "2026-01-01 10:00:00")
        assertEquals("Friends: 2", shown(R.id.friendsText))
        assertEquals("Chats: 1", shown(R.id.chatsText))
    }

    @Test
    fun tabsStopListeningWhenTheMainScreenCloses() {
        signIn("ana")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        // There is no assertion here: message() idles the main looper, so the test fails only if a
        // callback reaching the destroyed tabs throws.
        main.pause().stop().destroy()
        message("ana", "c1", "bob", "bob", "hi", "2026-01-01 10:00:00")
    }
}
