/*
 * Tests how DiPlayApkInstaller offers a downloaded update: through a FileProvider content URI with
 * read access granted, with a chain of fallback intents when every launch is refused, and with the
 * release checks for legacy and file-based installs.
 */
package com.evvelin.xcertplay

import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiPlayApkInstallerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // FileProvider keeps its roots per process; each test has other app directories.
    @Before
    fun freshRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Writes a small APK to updates/ under filesDir, which the provider maps to the URI checked
     * below.
     */
    private fun apk() = File(app.filesDir, "updates/DiPlay.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun updateIsOfferedThroughTheFileProvider() {
        val apk = apk()
        // Only old releases get a public copy.
        assertNull(DiPlayApkInstaller.createPublicCopy(app, apk) { error("no copy expected") })
        // With no fallback file, the content URI launch alone succeeds.
        assertTrue(DiPlayApkInstaller.launch(app, apk, null).launched)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The URI uses the app's apk-updates authority and the files root, followed by the path
        // relative to filesDir.
        assertEquals("content://com.evvelin.xcertplay.apk-updates/files/updates/DiPlay.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The same URI is also carried in the clip data, next to the read-grant flag.
        assertEquals(started.data, started.clipData!!.getItemAt(0).uri)
        // The installer takes the intent only from an app that asks for installs.
        val requested = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // The manifest must request REQUEST_INSTALL_PACKAGES.
        assertTrue(android.Manifest.permission.REQUEST_INSTALL_PACKAGES in requested)
    }

    @Test
    fun refusedInstallTriesEveryIntentAndReportsWhy() {
        val tried = mutableListOf<String>()
        // Records each intent it receives and refuses all of them.
        val refusing = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) {
                tried += "${intent.action} ${intent.data!!.scheme}"
                throw ActivityNotFoundException(intent.action)
            }
        }
        val result = DiPlayApkInstaller.launch(refusing, apk(), File(app.cacheDir, "missing.apk"))
        assertFalse(result.launched)
        // Each file is tried with VIEW and then INSTALL_PACKAGE, the content URI before the file
        // URI, even though the fallback file does not exist.
        assertEquals(listOf("android.intent.action.VIEW content", "android.intent.action.INSTALL_PACKAGE content",
            "android.intent.action.VIEW file", "android.intent.action.INSTALL_PACKAGE file"), tried)
        assertTrue(result.error is ActivityNotFoundException)
        // The last refusal is returned, and the three earlier ones are attached to it as
        // suppressed exceptions.
        assertEquals(3, result.error!!.suppressed.size)

        assertTrue(DiPlayApkInstaller.isLegacyInstall(22, "5.1"))
        // A "5.1.1" release counts as legacy even with SDK 24, while SDK 23 with "6.0" does not.
        assertTrue(DiPlayApkInstaller.isLegacyInstall(24, "5.1.1"))
        assertFalse(DiPlayApkInstaller.isLegacyInstall(23, "6.0"))
        // SDK 16 with release "4.1" does not support installing from a file.
        assertFalse(DiPlayApkInstaller.supportsFileInstall(16, "4.1"))
    }
}
