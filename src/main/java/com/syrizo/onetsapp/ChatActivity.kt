/*
 * Runs a one-to-one chat screen on top of Firebase Realtime Database. onCreate reads the two IDs
 * from the intent, then finds or creates the conversation under the user's node whose talking_to
 * matches the friend. Only after that asynchronous lookup does it attach a live listener on the
 * messages. Sending writes the text into both the user's and the friend's copy, under the same
 * conversationID. The listener shows each side's message in fixed TextViews and is detached in
 * onDestroy.
 */
package com.syrizo.onetsapp

import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Calendar

class ChatActivity : AppCompatActivity() {

    /**
     * Root reference; every path below is a slash-separated string relative to it.
     */
    val fb = FirebaseDatabase.getInstance().reference

    /**
     * Kept only if onCreate sees no intent; with an intent, a missing extra throws through the !!
     * assertion.
     */
    private var friendID : String = "id2"
    private var userID : String = "id1"

    private lateinit var chattingWith : String
    /**
     * Assigned inside getConversationID's callback, so it is unset until the database answers.
     */
    private lateinit var conversationID : String
    /**
     * Kept so onDestroy can remove exactly this listener.
     */
    private var messagesListener : ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        if (intent != null) {
            friendID = intent.getStringExtra("friend")!!
            userID = intent.getStringExtra("userID")!!

            findViewById<TextView>(R.id.friendID).text = friendID
        }
        // Must follow reading the extras, because the query filters on userID and friendID.
        getConversationID()
    }

    fun sendMessage(view : View){
        val connMgr = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // The isInitialized check blocks writes before the conversation lookup has finished.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting && ::conversationID.isInitialized) {
            writeMessageSelf()
            writeMessageFriend()
            // Both writes read the EditText, so clearing it earlier would store empty text.
            clearMessageText()
        } else {
            Toast.makeText(this, "Failed: Check your Internet connection", Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearMessageText() {
        findViewById<EditText>(R.id.messageText).setText("")
    }

    fun backButton(view: View) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Non-null only after getMessages ran, which means conversationID is set and this path
        // matches the one listened on.
        messagesListener?.let { fb.child("people/$userID/conversations/$conversationID/messages").removeEventListener(it) }
    }

    private fun writeMessage(from : String, to : String) {
        val calendar = Calendar.getInstance()
        val currentDate = calendar.time
        val text_date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate)

        // One fixed sender_$from child per sender, so each write replaces that sender's previous
        // date, sent_by and text.
        val messages = "people/$from/conversations/$conversationID/messages/sender_$from"
        fb.child("$messages/date").setValue(text_date)
        fb.child("$messages/sent_by").setValue(from)
        //reading the text from the EditText
        val messageArea = findViewById<EditText>(R.id.messageText)
        fb.child("$messages/text").setValue(messageArea.text.toString())
        fb.child("people/$from/conversations/$conversationID/talking_to").setValue(to)
    }

    private fun writeMessageSelf() {
        val calendar = Calendar.getInstance()
        val currentDate = calendar.time
        val text_date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate)

        // The user's own copy of the conversation.
        val messages = "people/$userID/conversations/$conversationID/messages/sender_$userID"
        fb.child("$messages/date").setValue(text_date)
        fb.child("$messages/sent_by").setValue(userID)
        //reading the text from the EditText
        val messageArea = findViewById<EditText>(R.id.messageText)
        fb.child("$messages/text").setValue(messageArea.text.toString())
        // talking_to is the field getConversationID queries to find this conversation again.
        fb.child("people/$userID/conversations/$conversationID/talking_to").setValue(friendID)
    }

    private fun writeMessageFriend() {
        val calendar = Calendar.getInstance()
        val currentDate = calendar.time
        val text_date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate)

        // The friend's copy reuses the same conversationID but is keyed by the user as sender.
        val messages = "people/$friendID/conversations/$conversationID/messages/sender_$userID"
        fb.child("$messages/date").setValue(text_date)
        fb.child("$messages/sent_by").setValue(userID)
        //reading the text from the EditText
        val messageArea = findViewById<EditText>(R.id.messageText)
        fb.child("$messages/text").setValue(messageArea.text.toString())
        // Setting the friend's talking_to to the user lets the friend's own lookup return this
        // same conversationID.
        fb.child("people/$friendID/conversations/$conversationID/talking_to").setValue(userID)
    }

    private fun getConversationID() {
        val query = fb.child("people/$userID/conversations").orderByChild("talking_to").equalTo(friendID)
        query.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(data: DataSnapshot) {
                if (data.value != null) {
                    // the value prints as "{key=...}", so the key sits between "{" and the first "="
                    conversationID = data.value.toString().split("=")[0].substring(1)
                    getMessages()
                } else {
                    // push() creates a unique key locally; nothing is stored until the first send.
                    val child = fb.child("people/$userID/conversations/").push()
                    conversationID = child.key!!
                    getMessages()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@ChatActivity, "Server Error: Contact the admin", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun getMessages() {
        // Fires once with the current data and again on every change under this path.
        messagesListener = fb.child("people/$userID/conversations/$conversationID/messages").addValueEventListener(object : ValueEventListener {
             override fun onDataChange(data: DataSnapshot) {
                 if (data.value != null){
                     val dataList = data.children
                     // With one child per sender, each TextView ends up showing that sender's
                     // latest message.
                     for (x in dataList){
                         val person = x.child("sent_by")
                         if(person.value.toString() == userID){
                            findViewById<TextView>(R.id.myMessage).text = x.child("text").value.toString()
                            val date = x.child("date").value.toString()
                            // Dates are stored as yyyy-MM-dd HH:mm:ss, so characters 8-9 are the
                            // day, 5-6 the month and 11-15 the hour and minute, shown as day/month
                            // hour:minute.
                            val dayMonth = "${date.substring(8,10)}/${date.substring(5,7)}"
                            val time = date.substring(11, 16)
                            findViewById<TextView>(R.id.myMessageDate).text = "$dayMonth $time"
                         } else if (x.child("sent_by").value.toString() == friendID){
                            findViewById<TextView>(R.id.friendsMessage).text = x.child("text").value.toString()
                            val date = x.child("date").value.toString()
                            val dayMonth = "${date.substring(8,10)}/${date.substring(5,7)}"
                            val time = date.substring(11, 16)
                            findViewById<TextView>(R.id.friendsMessageDate).text = "$dayMonth $time"
                         }
                     }
                 }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }

        })
    }
}
