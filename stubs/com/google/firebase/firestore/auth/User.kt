// Stand-in for Firestore's User.
package com.google.firebase.firestore.auth

class User(@JvmField val uid: String?)
