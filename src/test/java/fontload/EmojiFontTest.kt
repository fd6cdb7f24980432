/*
 * Checks the background emoji font load that tag 0 of DispatchRunnable starts. The loader finds a
 * font provider through the package manager, fetches the font on the given executor and reports to
 * a LoadCallback. EmojiFontProvider is that provider: every query gets a single row with its
 * resultCode, and every opened file is a copy of the test's emoji.ttf resource. installProvider
 * registers the provider so the loader can find it, and each test reads the single callback
 * outcome that load waits for.
 */
package fontload

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.FontsContract.Columns
import app.dispatch2.DispatchRunnable
import emoji.MetadataRepo
import emojicompat.LoadCallback
import emojiinit.BackgroundFontLoader
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager

/** A system emoji font provider serving the test font, with the result code it is given. */
class EmojiFontProvider : ContentProvider() {
    /**
     * Sent back in every query row. Tests change it to make the fetch fail.
     */
    var resultCode = 0

    override fun onCreate() = true

    /**
     * The query ignores its selection and arguments, and the single row always has id 1.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(Columns._ID, Columns.RESULT_CODE)).apply { addRow(arrayOf(1, resultCode)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The font resource must be on the test classpath, or the !! throws. A new temporary copy
        // is made on every open.
        val font = File.createTempFile("emoji", ".ttf").apply { writeBytes(EmojiFontProvider::class.java.getResource("/emoji.ttf")!!.readBytes()) }
        return ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class EmojiFontTest {
    private val context = RuntimeEnvironment.getApplication()
    private val results = LinkedBlockingQueue<Any>()
    /**
     * Pool with no core threads, at most one thread and a one-second idle timeout.
     * awaitTermination returns true only once the pool is shut down and idle, so load expects the
     * load path to shut it down.
     */
    private val executor = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val callback = object : LoadCallback {
        override fun onLoaded(repo: MetadataRepo) {
            // The loaded metadata buffer is decoded as UTF-8 text for comparison.
            results.add(Charsets.UTF_8.decode(repo.metadata).toString())
        }

        override fun onFailed(throwable: Throwable?) {
            results.add(throwable!!.message!!)
        }
    }

    private fun installProvider(): EmojiFontProvider {
        // The provider's package is flagged as a system app.
        val provider = ProviderInfo().apply {
            authority = "emoji.fonts"
            packageName = "emoji.provider"
            applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        }
        val packageManager = Shadow.extract<ShadowPackageManager>(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = provider.packageName
            providers = arrayOf(provider)
            applicationInfo = provider.applicationInfo
            signatures = arrayOf(Signature("cafe"))
        })
        // The provider is registered as the resolver for the emoji font action so that the
        // loader's query finds it.
        packageManager.addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = provider })
        // Returns the live provider instance so that a test can change its resultCode.
        return Robolectric.setupContentProvider(EmojiFontProvider::class.java, provider.authority)
    }

    private fun load(): Any {
        DispatchRunnable(BackgroundFontLoader(context), callback, executor, 0).run()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // Exactly one callback is expected. single throws on none or on more than one.
        return results.single()
    }

    @Test
    fun emojiFontLoadsFromTheSystemProvider() {
        installProvider()
        assertEquals("emoji-metadata", load())
    }

    @Test
    fun missingProviderEndsInOnFailed() {
        // Without installProvider, no resolver exists for the action, and the callback gets the
        // not-available message.
        assertEquals("EmojiCompat font provider not available on this device.", load())
    }

    @Test
    fun fontWithAFailedResultCodeEndsInOnFailed() {
        // A nonzero result code must fail the load. The message carries the code, here 1.
        installProvider().resultCode = Columns.RESULT_CODE_FONT_NOT_FOUND
        assertEquals("fetchFonts result is not OK. (1)", load())
    }
}
