// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): only the type.
package com.google.android.gms.common

class GoogleApiAvailability
