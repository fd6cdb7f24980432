package widget

import android.graphics.Typeface
import android.widget.TextView

/** A text view waiting for its typeface (DispatchTask's default tag). */
class TypefaceTarget(@JvmField val view: TextView) {
    fun applyTypeface(typeface: Typeface) {
        // Like any view change, this belongs on the thread that owns the view.
        view.typeface = typeface
    }
}
