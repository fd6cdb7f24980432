package emojiconfig

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.FontRequest
import fontload.FontMetadataLoader

/** Builds the emoji config for the system's emoji font provider. */
object DefaultConfigFactory {
    class Config(@JvmField val metadataLoader: FontMetadataLoader)

    /** A config that loads the font from the system's emoji font provider; null when the device has none. */
    @JvmStatic
    fun create(context: Context): Config? {
        val packageManager = context.packageManager
        /**
         * Only providers installed as system apps count, so an app the user installed cannot
         * supply the font.
         */
        val provider = packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .mapNotNull { it.providerInfo }
            .firstOrNull { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
        /**
         * GET_SIGNATURES is deprecated, but it still gives the signatures the request checks.
         */
        @Suppress("DEPRECATION")
        val signatures = packageManager.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
        /**
         * One certificate set, holding all of the provider's signatures.
         */
        val request = FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font", listOf(signatures.map { it.toByteArray() }))
        return Config(FontMetadataLoader(context, request))
    }
}
