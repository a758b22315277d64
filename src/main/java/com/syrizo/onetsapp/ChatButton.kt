/*
 * Companion-level click handler that creates an empty Intent and does nothing further.
 */
package com.syrizo.onetsapp

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

class ChatButton {
    companion object {
        fun buttonClicked(frag : Fragment, context: Context) {
            Intent()
        }
    }
}
