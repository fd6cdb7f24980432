package typefaces

import android.content.Context
import android.graphics.Typeface
import android.provider.FontsContract

/** Holds how typefaces are built from font provider files on this platform. */
object TypefaceCompatHolder {
    /**
     * One shared instance, used for every typeface built from font files.
     */
    @JvmField val impl = FontsContractTypefaces()
}

/** Builds typefaces with the platform's FontsContract. */
class FontsContractTypefaces {
    /**
     * Null when the platform cannot build a typeface from the fonts; the style is applied
     * afterwards.
     */
    fun createFromFontInfo(context: Context, fonts: Array<FontsContract.FontInfo>, style: Int): Typeface? =
        FontsContract.buildTypeface(context, null, fonts)?.let { Typeface.create(it, style) }
}
