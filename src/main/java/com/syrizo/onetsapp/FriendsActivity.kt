/*
 * Shows the current user's friends, read live from people/<userID>/friends in the Firebase
 * Realtime Database, and lets the user add a friend by typing an id. onCreate takes userID from
 * the launching intent, then attaches a listener that rebuilds the list on every change and makes
 * each row open ChatActivity for that friend. addFriend checks connectivity and the typed text,
 * then reads people/<id> once and, if that node exists, writes the friend entry. The live listener
 * then picks up the new entry, and onDestroy detaches it using the same path.
 */
package com.syrizo.onetsapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FriendsActivity : AppCompatActivity() {

    private lateinit var listAdapter: ArrayAdapter<String>
    /**
     * Overwritten from the text box in addFriend before it is read.
     */
    private var typedFriendID: String = "id2"
    /**
     * loadFriends and onDestroy both build their path from this, so it must hold the intent's
     * value before loadFriends runs.
     */
    private var userID: String = "id1"
    /**
     * Backing list shared with the adapter; each onDataChange refills it with the friend keys.
     */
    private val friends: ArrayList<String> = ArrayList()
    val fb = FirebaseDatabase.getInstance().reference
    /**
     * Kept so onDestroy removes exactly the listener added here.
     */
    private var friendsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends)

        if (intent != null) {
            // The !! makes a launch without a "userID" extra fail here, before any path is built
            // from the default.
            userID = intent.getStringExtra("userID")!!
        }
        // Called after userID is read so the listener watches the real user's node.
        loadFriends()
        listListener()
    }

    private fun listListener() {
        val list = findViewById<ListView>(R.id.friendsList)
        list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, ChatActivity::class.java)
            // The adapter holds plain friend keys, so this is the friend's id string.
            val friend = findViewById<ListView>(R.id.friendsList).getItemAtPosition(position)
            intent.putExtra("friend", friend.toString())
            intent.putExtra("userID", userID)
            startActivity(intent)
            // Closing this screen means going back from the chat does not return here.
            finish()
        }
    }

    private fun loadFriends() {
        val checkFriends: DatabaseReference = fb.child("people/").child("$userID/friends")

        // This listener stays attached until the screen is destroyed. It fires once with the
        // current data and again on every change, so the list is rebuilt each time.
        friendsListener = checkFriends.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                // A missing or empty friends node gives a null value; only the placeholder text is
                // set then.
                if (data.value != null) {
                    friends.clear()
                    val list = data.children
                    for (element in list) {
                        // Only the keys are friend ids; the stored values are not read.
                        friends.add(element.key.toString())
                    }
                    populateList()
                } else {
                    val friendsText = findViewById<TextView>(R.id.friendsText)
                    friendsText.text = "No Friends Yet!"
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@FriendsActivity, "Server Error: Contact the admin", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        friendsListener?.let { fb.child("people/").child("$userID/friends").removeEventListener(it) }
    }

    fun backButton(view: View) {
        finish()
    }

    private fun populateList() {
        val noFriendView = findViewById<LinearLayout>(R.id.noFriendView)
        noFriendView.visibility = View.GONE
        // A new adapter is built on each change, always wrapping the same friends list.
        listAdapter = ArrayAdapter(this, R.layout.my_list_item2, R.id.labelText2, friends)
        val listView = findViewById<ListView>(R.id.friendsList)
        listView.adapter = listAdapter
    }

    fun addFriend(view: View) {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // No active network gives null, and null == true is false, so that case counts as offline.
        val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true
        if (isConnected) {
            val userIdTypeBox = findViewById<EditText>(R.id.editTextTextPersonName)
            typedFriendID = userIdTypeBox.text.toString()
            // Exact, case-sensitive match: "Bob" and "bob" are treated as different ids.
            if (typedFriendID == userID) {
                val alertSameID = Toast.makeText(
                    this,
                    "Can't add yourself as a friend!",
                    Toast.LENGTH_SHORT
                )
                alertSameID.show()
            } else {
                if (typedFriendID.any { it in "/.#$[]" }) {
                    // No username holds these characters, and they would leave people/<id>
                    Toast.makeText(this, "Friend doesn't exist!", Toast.LENGTH_SHORT).show()
                } else if (typedFriendID != "") {
                    // Captures the typed id now, so the callback writes this id even if
                    // typedFriendID changes before the reply.
                    val friendId = typedFriendID
                    val checkFriend: DatabaseReference = fb.child("people/").child(typedFriendID)
                    // A one-time read: the friend is added only if people/<id> already has data.
                    checkFriend.addListenerForSingleValueEvent(object : ValueEventListener {

                        override fun onDataChange(data: DataSnapshot) {
                            if (data.value != null) {
                                var newFriend =
                                    fb.child("people/$userID/friends/$friendId")
                                // The entry goes only under the current user's node; the friend's
                                // own list is left unchanged.
                                newFriend.setValue("active")
                                val info = Toast.makeText(this@FriendsActivity, "Friend added!", Toast.LENGTH_SHORT)
                                info.show()
                                val userIdTypeBox = findViewById<EditText>(R.id.editTextTextPersonName)
                                // The box is cleared only on success, so a failed id stays visible
                                // for correction.
                                userIdTypeBox.setText("")
                            } else {
                                val info = Toast.makeText(this@FriendsActivity, "Friend doesn't exist!", Toast.LENGTH_SHORT)
                                info.show()
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            val info = Toast.makeText(
                                this@FriendsActivity,
                                "Server Error: Contact the admin",
                                Toast.LENGTH_SHORT
                            )
                            info.show()
                        }
                    })
                } else {
                    // Reached when the box is empty, after the self and character checks have
                    // passed.
                    val alertEmpty =
                        Toast.makeText(this, "Type a username!", Toast.LENGTH_SHORT)
                    alertEmpty.show()
                }
            }
        } else {
            var info = Toast.makeText(
                this,
                "Failed: Check your Internet connection",
                Toast.LENGTH_SHORT
            )
            info.show()
        }
    }
}
