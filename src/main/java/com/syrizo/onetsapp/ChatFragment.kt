/*
 * Shows the signed-in user's conversations as a list of rows in the form "friend: last message".
 * When the activity is created, the fragment reads the locally stored user ID and subscribes to
 * people/<id>/conversations. On each change it rebuilds the rows from the newest message of every
 * conversation and installs a fresh adapter. Tapping a row opens ChatActivity for the name before
 * ": ", and the floating button opens FriendsActivity. The listener is kept in a field so
 * onDestroyView can detach it, and userID must be set before loadChats builds its path.
 */
package com.syrizo.onetsapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ChatFragment : Fragment(){

    val fb: DatabaseReference
    private lateinit var userID: String

    /**
     * Backing list handed to each new adapter; emptied and refilled on every data change.
     */
    private val chats: ArrayList<String> = arrayListOf()
    private lateinit var listAdapter: ArrayAdapter<String>
    /**
     * Handle returned by addValueEventListener, kept so the same listener object can be removed
     * later.
     */
    private var chatsListener: ValueEventListener? = null

    companion object {
        fun getInstance(): Fragment {
            return ChatFragment()
        }
    }

    init {
        fb = FirebaseDatabase.getInstance().reference
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before loadChats and listListener, since both read userID; checkUser also sets
        // Database.appContext.
        userID = Database.checkUser(context!!)
        loadChats()
        listListener()

        // requireView works here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        val mainBarButton = requireView().findViewById<FloatingActionButton>(R.id.floating_action_button)
        mainBarButton.setOnClickListener {
            val intent= Intent(context!!, FriendsActivity::class.java)
            intent.putExtra("userID", userID)
            startActivity(intent)
        }
    }

    private fun listListener(){
        val listView = requireView().findViewById<ListView>(R.id.chatList)
        listView.setOnItemClickListener { adapterView, view, i, l ->
            val names = listView.getItemAtPosition(i).toString().split(": ")
            // Row text is "name: message", so the part before the first ": " is the friend, e.g.
            // "ana: (you) hi" gives "ana".
            val name = names[0]
            val intent = Intent(context!!, ChatActivity::class.java)
            intent.putExtra("friend", name)
            intent.putExtra("userID", userID)
            startActivity(intent)
        }
    }

    private fun loadChats() {
        val readPost = fb.child("people/$userID/conversations")
        chatsListener = readPost.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                // A null value means there are no conversations, so only the placeholder text
                // changes and the list is left as it was.
                if (data.value == null) {
                    requireView().findViewById<TextView>(R.id.chatText).text = "No Messages Yet!"
                } else {
                    // Cleared so that repeated updates replace rows instead of appending
                    // duplicates.
                    chats.clear()
                    for (chat in data.children) {
                        val senderAndText = getSenderByMaxDate(chat)
                        // Texts over 27 chars are cut to 24 plus "...", which is 27 in total; a
                        // 30-char text becomes 24 chars plus "...".
                        if (senderAndText[1].length > 27) {
                            senderAndText[1] = senderAndText[1].substring(0, 24) + "..."
                        }
                        var finalText = ""
                        if (senderAndText[0] == userID) {
                            finalText = ": (you) " + senderAndText[1]
                        } else {
                            finalText = ": " + senderAndText[1]
                        }
                        // e.g. talking_to "ana" with own last message "hello" gives "ana: (you)
                        // hello".
                        chats.add(chat.child("talking_to").value.toString() + finalText)
                    }
                    populateList()
                }
            }

            // A cancelled read leaves the list and placeholder unchanged.
            override fun onCancelled(databaseError: DatabaseError) {
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener writes to this view; onActivityCreated adds a new one with the next view.
        chatsListener?.let { fb.child("people/$userID/conversations").removeEventListener(it) }
    }

    /**
     * Returns [sender, text] of the message with the greatest date string, or ["", ""] if no
     * message dates after the starting value. Dates are compared as plain strings, which orders
     * correctly only for zero-padded "yyyy-MM-dd HH:mm:ss" values like the starting one; for
     * example "2021-03-01 10:00:00" beats "2021-02-28 23:59:59". Because the test is a strict >, a
     * tie keeps the message seen first.
     */
    fun getSenderByMaxDate(data: DataSnapshot): ArrayList<String>{

        var list: ArrayList<String> = arrayListOf("", "")

        var maxDate = "2000-01-01 00:00:00"
        for (message in data.child("messages").children) {
            var date: String = message.child("date").value.toString()
            if (date > maxDate){
                maxDate = date
                list[0] = (message.child("sent_by").value.toString())
                list[1] = (message.child("text").value.toString())
            }
        }

        return list
    }

    private fun populateList() {
        var noMessageView = requireView().findViewById<LinearLayout>(R.id.noMessageView)
        // Hides the empty-state view once there is at least one conversation.
        noMessageView.visibility = View.GONE

        // A new adapter is built over the shared chats list on every update.
        listAdapter = ArrayAdapter(context!!, R.layout.my_list_item, R.id.labelText, chats)
        var chatList = requireView().findViewById<ListView>(R.id.chatList)
        chatList.adapter = listAdapter
    }
}
