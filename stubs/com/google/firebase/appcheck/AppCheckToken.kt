// Stand-in for Firebase App Check's token and token result.
package com.google.firebase.appcheck

class AppCheckToken(@JvmField val token: String)

class AppCheckTokenResult(@JvmField val token: String?)
