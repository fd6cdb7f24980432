// Stand-in for Realtime Database's TokenProvider: only its listener type.
package com.google.firebase.database.core

interface TokenProvider {
    fun interface TokenChangeListener {
        fun onTokenChange(token: String?)
    }
}
