package com.syrizo.onetsapp

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the tests share: the app started as a user starts it, and the database as other devices see it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val fb = FirebaseDatabase.getInstance().reference
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearDatabase() {
        fb.setValue(null)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity that the launcher icon starts. */
    fun launch(): Activity = startSent(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** Starts an activity with the Intent the app sends it. */
    fun <T : Activity> startSent(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<T>, intent)
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Expects the chat with this friend to be the next screen started. */
    fun assertChatOpened(me: String, friend: String) {
        val chat = nextStarted()!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(friend, chat.getStringExtra("friend"))
        assertEquals(me, chat.getStringExtra("userID"))
    }

    fun chatIntent(me: String, friend: String) =
        Intent(app, ChatActivity::class.java).putExtra("userID", me).putExtra("friend", friend)

    /** Stores the local user in table.db, as sign-up does. */
    fun signIn(id: String) = app.openOrCreateDatabase("table.db", 0, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS username(id TEXT);")
        execSQL("INSERT INTO username VALUES (?)", arrayOf(id))
        close()
    }

    fun noNetwork() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Taps the button that shows this word. */
    fun click(activity: Activity, word: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        idle()
    }

    /** Types each entry into the box, taps the button and expects the refusal as a toast. */
    fun assertRefused(screen: Activity, box: Int, button: String, vararg cases: Pair<String, String>) {
        for ((typed, refusal) in cases) {
            type(screen, box, typed)
            click(screen, button)
            assertEquals(refusal, toast())
        }
    }

    fun rows(activity: Activity, id: Int): List<String> {
        val list = activity.findViewById<ListView>(id)
        return (0 until list.count).map { list.getItemAtPosition(it).toString() }
    }

    fun tapRow(activity: Activity, id: Int, row: Int) {
        val list = activity.findViewById<ListView>(id)
        list.performItemClick(null, row, 0)
        idle()
    }

    /** Writes a message into the owner's conversation as the app does. */
    fun message(owner: String, key: String, talkingTo: String, from: String, text: String, date: String) {
        val path = "people/$owner/conversations/$key"
        fb.child("$path/messages/sender_$from/date").setValue(date)
        fb.child("$path/messages/sender_$from/sent_by").setValue(from)
        fb.child("$path/messages/sender_$from/text").setValue(text)
        fb.child("$path/talking_to").setValue(talkingTo)
        idle()
    }

    /** Reads a value once, as the app does. */
    fun read(path: String): Any? {
        var value: Any? = null
        fb.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                value = data.value
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        idle()
        return value
    }
}
