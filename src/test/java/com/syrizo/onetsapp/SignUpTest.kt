/*
 * Checks sign-up from the launcher screen: a new name is stored in both the database and table.db
 * before the main screen opens, a stored user skips sign-up, and bad names are refused by toast.
 */
package com.syrizo.onetsapp

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignUpTest : AppTest() {
    @Test
    fun signUpStoresTheUserAndOpensTheMainScreen() {
        val screen = launch()
        type(screen, R.id.newUsernameText, "ana")
        click(screen, "Create user")
        assertEquals("User created!", toast())
        assertEquals("ana", read("people/ana/name"))
        assertEquals("ana", Database.checkUser(app))
        // The main screen starts after a delay rather than at once, and idling two seconds of
        // looper time lets it start.
        assertNull(nextStarted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aReturningUserGoesStraightToTheMainScreen() {
        signIn("ana")
        val screen = launch()
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun signUpRefusesBadTakenNamesAndNoNetwork() {
        fb.child("people/bob/name").setValue("bob")
        val screen = launch()
        // a234567890123456 has 16 characters, one over the limit, and j.smith holds a character
        // that a database key may not contain.
        assertRefused(
            screen, R.id.newUsernameText, "Create user",
            "an a" to "Username can't contain spaces",
            "a234567890123456" to "Username max length is 15 chars",
            "j.smith" to "Username can't contain . # $ [ ] or /",
            "bob" to "Sorry, username already being used"
        )
        noNetwork()
        assertRefused(screen, R.id.newUsernameText, "Create user", "cy" to "Failed: Check your Internet connection")
        // No refused attempt may save the name, either locally or in the database.
        assertEquals("", Database.checkUser(app))
        assertNull(read("people/cy"))
    }
}
