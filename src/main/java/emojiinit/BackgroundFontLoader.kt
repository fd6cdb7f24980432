package emojiinit

import android.content.Context

/** Loads the emoji font in the background for [context] (DispatchRunnable kind 0). */
class BackgroundFontLoader(@JvmField val context: Context)
