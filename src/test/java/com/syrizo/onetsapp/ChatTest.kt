/*
 * Checks the chat screen against conversations written straight into the in-memory database. It
 * covers which conversation the screen picks, how it shows the last message of each side with a
 * shortened date, and what sending writes for both users. message() stores one message per sender
 * under sender_<id>, so a newer message from the same side replaces the older one.
 */
package com.syrizo.onetsapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ChatTest : AppTest() {
    @Test
    fun chatShowsTheLastMessageOfEachSideWithItsDate() {
        // The c1 conversation talks to cy, so the screen must pick c2 by its talking_to value, not
        // by key order.
        message("ana", "c1", "cy", "cy", "not this one", "2026-01-01 10:00:00")
        message("ana", "c2", "bob", "bob", "hi ana", "2026-03-02 10:05:00")
        message("ana", "c2", "bob", "ana", "hi bob", "2026-03-04 23:59:59")
        val screen = start(ChatActivity::class.java, chatIntent("ana", "bob"))
        assertEquals("bob", text(screen, R.id.friendID))
        assertEquals("hi ana", text(screen, R.id.friendsMessage))
        // The stored date 2026-03-02 10:05:00 is shown day first with the seconds dropped, as
        // 02/03 10:05.
        assertEquals("02/03 10:05", text(screen, R.id.friendsMessageDate))
        assertEquals("hi bob", text(screen, R.id.myMessage))
        assertEquals("04/03 23:59", text(screen, R.id.myMessageDate))
    }

    @Test
    fun sentMessagesReachBothUsersAndBothScreens() {
        message("ana", "c1", "bob", "bob", "hi", "2026-01-01 10:00:00")
        message("bob", "c1", "ana", "bob", "hi", "2026-01-01 10:00:00")
        val mine = start(ChatActivity::class.java, chatIntent("ana", "bob"))
        val theirs = start(ChatActivity::class.java, chatIntent("bob", "ana"))
        type(mine, R.id.messageText, "hello")
        click(mine, "Send")
        for (owner in listOf("ana", "bob")) {
            assertEquals("hello", read("people/$owner/conversations/c1/messages/sender_ana/text"))
            assertEquals("ana", read("people/$owner/conversations/c1/messages/sender_ana/sent_by"))
        }
        assertEquals("", text(mine, R.id.messageText))
        assertEquals("hello", text(mine, R.id.myMessage))
        // The other user's open screen shows the new message without being reopened, through its
        // live listener, once click() has run the queued callbacks.
        assertEquals("hello", text(theirs, R.id.friendsMessage))
        click(mine, "Back")
        assertTrue(mine.isFinishing)
    }

    @Test
    fun aNewChatGetsOneKeyForBothUsers() {
        val screen = start(ChatActivity::class.java, chatIntent("ana", "bob"))
        type(screen, R.id.messageText, "first")
        click(screen, "Send")
        val key = (read("people/ana/conversations") as Map<*, *>).keys.single()
        assertEquals("bob", read("people/ana/conversations/$key/talking_to"))
        assertEquals("ana", read("people/bob/conversations/$key/talking_to"))
        assertEquals("first", read("people/bob/conversations/$key/messages/sender_ana/text"))
    }

    @Test
    fun sendingFailsWithNoNetworkOrBeforeTheChatIsFound() {
        // Only create() runs and the main looper is not idled, so the lookup of the chat has not
        // been delivered when Send is tapped, and the app must refuse with the same toast it shows
        // with no network.
        val early = Robolectric.buildActivity(ChatActivity::class.java, chatIntent("ana", "bob")).create().get()
        type(early, R.id.messageText, "hello")
        click(early, "Send")
        assertEquals("Failed: Check your Internet connection", toast())
        assertNull(read("people"))
        val screen = start(ChatActivity::class.java, chatIntent("ana", "bob"))
        noNetwork()
        type(screen, R.id.messageText, "hello")
        click(screen, "Send")
        assertEquals("Failed: Check your Internet connection", toast())
        assertEquals("hello", text(screen, R.id.messageText))
        assertNull(read("people"))
    }
}
