/*
 * Shows the current user's id and live counts of friends and chats stored under people/<userID>.
 * The id comes from Database.checkUser once the host activity is created, and a value listener on
 * that node then rewrites the two count texts on each change. onDestroyView detaches the listener,
 * so each new view gets its own listener.
 */
package com.syrizo.onetsapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class StoryFragment : Fragment() {

    /**
     * Set in onActivityCreated, which runs before onDestroyView reads it to rebuild the listener
     * path.
     */
    private lateinit var userID: String
    val fb = FirebaseDatabase.getInstance().reference
    private var dataListener: ValueEventListener? = null

    companion object{
        /**
         * Returns a new fragment on each call; ViewPagerAdapter uses it for pages other than 0.
         */
        fun getInstance(): Fragment{
            return StoryFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_story, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Done here rather than in onCreate because loadData needs requireView, which succeeds
        // only after onCreateView.
        userID = Database.checkUser(requireContext())
        loadData()
    }

    private fun loadData() {
        val username = requireView().findViewById<TextView>(R.id.usernameText)
        username.text = userID
        val loadFriendsAndChats: DatabaseReference = fb.child("people/$userID")

        // The listener stays attached while the view exists, so the counts update whenever
        // people/<id> changes.
        dataListener = loadFriendsAndChats.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                if (data.value != null) {
                    val list = data.children
                    for (element in list) {
                        // Each count is the number of child keys, e.g. a friends node with 3
                        // children shows "Friends: 3"; a key that is absent leaves its text
                        // unchanged.
                        if (element.key.toString() == "friends") {
                            val friendsText = requireView().findViewById<TextView>(R.id.friendsText)
                            friendsText.text = "Friends: " + element.childrenCount.toString()
                        } else if (element.key.toString() == "conversations") {
                            val chatsText = requireView().findViewById<TextView>(R.id.chatsText)
                            chatsText.text = "Chats: " + element.childrenCount.toString()
                        }
                    }
                }
            }
            // Errors are ignored, so the texts keep their last values.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener writes to this view; onActivityCreated adds a new one with the next view.
        dataListener?.let { fb.child("people/$userID").removeEventListener(it) }
    }
}
