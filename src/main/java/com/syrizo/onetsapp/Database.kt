/*
 * Keeps the signed-in username in a local SQLite file, table.db, and registers new names under
 * people/ in Firebase. checkUser reads the stored name. createUser leads to a one-time read of
 * people/<name>; if nothing is there it writes the name remotely, inserts it locally, and after
 * two seconds opens MainActivity. The companion field appContext is shared state set by checkUser
 * and goToMainAct and read by createUserInLocalDB and the Toast calls, so checkUser must run
 * first, as CreateUserActivity.onCreate does.
 */
package com.syrizo.onetsapp

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Database() {
    companion object {

        val fb: DatabaseReference
        val userExists = false
        /**
         * lateinit: reading it before checkUser or goToMainAct has assigned it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context

        init {
            fb = FirebaseDatabase.getInstance().reference
        }

        fun checkUser(context: Context): String {
            // Stores the application context rather than the caller, so it can outlive the
            // activity.
            appContext = context.applicationContext
            //Local Database: table.db
            val mydatabase = context.openOrCreateDatabase("table.db", Context.MODE_PRIVATE, null)
            // Creating the table if missing lets the SELECT below succeed on first launch.
            mydatabase.execSQL("CREATE TABLE IF NOT EXISTS username(id TEXT);")
            val resultSet = mydatabase.rawQuery("SELECT * FROM username", null)
            var userID = ""
            // Keeps the id of the last row returned; stays "" when the table is empty.
            while (resultSet.moveToNext()) {
                userID = resultSet.getString(resultSet.getColumnIndex("id"))
            }
            resultSet.close()
            mydatabase.close()

            return (userID)
        }

        fun goToMainAct(context: Context, userID: String, activity: AppCompatActivity) {
            appContext = context
            val intent = Intent(appContext, MainActivity::class.java)
            // NEW_TASK is needed because the activity is started from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.finish()
            appContext.startActivity(intent)
        }

        //Coge el nombre de usuario que queremos y va a echarQeAver a checkIfUserExistsInFB()
        fun createUser(context: Context, newUser: String, activity: AppCompatActivity) {

            checkIfUserExistsInFB(newUser, activity)
        }

        //Se crea en la local la database pero ya no se crea en firebase ahora porque entra en la FBfunc pero despues de 2 segundos
        internal fun createUserInLocalDB(newUser: String, activity: AppCompatActivity) {

            // Relies on appContext already set by checkUser.
            val mydatabase = appContext.openOrCreateDatabase("table.db", Context.MODE_PRIVATE, null)
            // The name is bound as a parameter rather than spliced into the SQL text.
            mydatabase.execSQL("INSERT INTO username VALUES (?)", arrayOf<Any>(newUser))
            mydatabase.close()

            // Handler() binds to the calling thread's looper; after 2000 ms it finishes the
            // activity and opens MainActivity.
            Handler().postDelayed({
                goToMainAct(appContext, newUser, activity)
            }, 2000)
        }

        //La tal funcion comprueba en firebase si el nombre de usuario existe
        private fun checkIfUserExistsInFB(newUser: String, activity: AppCompatActivity) {

            val readPost = fb.child("people/$newUser")
            // A single-value listener fires once and is then dropped, so no handle needs removing.
            readPost.addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(snapshot: DataSnapshot){
                    // Any value at people/<name> means the name is taken.
                    if (snapshot.value != null) {
                        Toast.makeText(appContext, "Sorry, username already being used", Toast.LENGTH_SHORT).show()
                    } else {
                        // Disables button2 so another tap can't start a second registration while
                        // the delayed hand-off is pending.
                        activity.findViewById<Button>(R.id.button2).isClickable = false
                        Toast.makeText(appContext, "User created!", Toast.LENGTH_SHORT).show()
                        // The write is not awaited; the local insert and hand-off proceed
                        // regardless of its outcome.
                        fb.child("people/" + newUser + "/name").setValue(newUser)
                        createUserInLocalDB(newUser, activity)
                    }
                }

                // On a cancelled read, nothing is stored locally or remotely, and the user stays
                // on the sign-up screen.
                override fun onCancelled(databaseError: DatabaseError) {
                    Toast.makeText(
                            appContext,
                            "Couldn't stablish connection to the server, check your Internet Connection",
                            Toast.LENGTH_SHORT
                    ).show()
                }

            })
        }
    }
}
