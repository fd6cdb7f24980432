// Stand-in for Firebase's InternalTokenResult.
package com.google.firebase.internal

class InternalTokenResult(@JvmField val token: String?)
