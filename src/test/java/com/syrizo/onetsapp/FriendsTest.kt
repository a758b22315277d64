/*
 * Checks the friends screen of the user ana: how it is opened from the main screen, adding a
 * friend with each refusal toast, and opening a chat from the list.
 */
package com.syrizo.onetsapp

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FriendsTest : AppTest() {
    private fun friendsScreen(): FriendsActivity =
        start(FriendsActivity::class.java, Intent().putExtra("userID", "ana"))

    @Test
    fun theChatListButtonOpensTheFriendsScreenAndBackClosesIt() {
        signIn("ana")
        start(MainActivity::class.java).findViewById<View>(R.id.floating_action_button).performClick()
        // The floating button only sends an Intent, and startSent() starts the activity it names
        // with that same Intent and its extras.
        val screen = startSent<FriendsActivity>(nextStarted()!!)
        assertEquals("No Friends Yet!", text(screen, R.id.friendsText))
        click(screen, "Back")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun addingAFriendStoresItAndRefreshesTheList() {
        fb.child("people/bob/name").setValue("bob")
        val screen = friendsScreen()
        type(screen, R.id.editTextTextPersonName, "bob")
        click(screen, "Add friend")
        assertEquals("Friend added!", toast())
        assertEquals("active", read("people/ana/friends/bob"))
        assertEquals(listOf("bob"), rows(screen, R.id.friendsList))
        assertEquals("", text(screen, R.id.editTextTextPersonName))
    }

    @Test
    fun addFriendRefusesYourselfAnEmptyBoxUnknownIdsAndNoNetwork() {
        fb.child("people/ana/name").setValue("ana")
        val screen = friendsScreen()
        // The dot in j.smith would make child() throw DatabaseException, so that case passes only
        // if the app answers such a name with the same refusal as an unknown one.
        assertRefused(
            screen, R.id.editTextTextPersonName, "Add friend",
            "ana" to "Can't add yourself as a friend!",
            "" to "Type a username!",
            "bob" to "Friend doesn't exist!",
            "j.smith" to "Friend doesn't exist!"
        )
        fb.child("people/bob/name").setValue("bob")
        noNetwork()
        assertRefused(screen, R.id.editTextTextPersonName, "Add friend", "bob" to "Failed: Check your Internet connection")
        // The tree drops emptied nodes, so null here means no refused attempt wrote any friend
        // entry.
        assertNull(read("people/ana/friends"))
    }

    @Test
    fun tappingAFriendOpensTheirChatAndClosesTheList() {
        fb.child("people/ana/friends/bob").setValue("active")
        val screen = friendsScreen()
        // Row 0 is bob, the only friend stored before the screen read its list.
        tapRow(screen, R.id.friendsList, 0)
        assertChatOpened("ana", "bob")
        assertTrue(screen.isFinishing)
    }
}
