/*
 * Runs the sign-up screen: on open, if a username is already stored locally, it goes straight to
 * the main screen. Otherwise createUser, which takes a View so the layout can call it on click,
 * checks connectivity and then the name rules in order: no spaces, at most 15 chars, and none of /
 * . # $ [ ]. The first failing check shows its own toast and stops. A name that passes is handed
 * to Database.createUser, which does the remote check and local storage asynchronously.
 */
package com.syrizo.onetsapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class CreateUserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)

        // An empty string means no user is stored in the local table.
        var userID = Database.checkUser(applicationContext)

        if(userID != ""){
            Database.goToMainAct(applicationContext, userID, this)
            finish()
        }
    }

    fun createUser(view: View){
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // activeNetworkInfo can be null with no network; comparing to true turns that null into
        // false.
        val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true
        if (isConnected) {
            // Checks run in order, so "a b" fails on the space before length or characters are
            // tested.
            if (!findViewById<EditText>(R.id.newUsernameText).text.toString().contains(" ")) {
                // The limit is inclusive: a 15-char name passes, 16 fails.
                if (findViewById<EditText>(R.id.newUsernameText).text.toString().length <= 15) {
                    // The name becomes a database key: no path separator or character the database forbids
                    if (findViewById<EditText>(R.id.newUsernameText).text.toString().none { it in "/.#$[]" }) {
                        // Returns at once; the result arrives later through Database's Firebase
                        // callback as a toast and the hand-off.
                        Database.createUser(applicationContext, findViewById<EditText>(R.id.newUsernameText).text.toString(), this)
                    } else Toast.makeText(this, "Username can't contain . # $ [ ] or /", Toast.LENGTH_SHORT).show()
                } else Toast.makeText(this, "Username max length is 15 chars", Toast.LENGTH_SHORT).show()
            } else Toast.makeText(this, "Username can't contain spaces",Toast.LENGTH_SHORT).show()
        } else Toast.makeText(this, "Failed: Check your Internet connection", Toast.LENGTH_SHORT).show()
    }
}
