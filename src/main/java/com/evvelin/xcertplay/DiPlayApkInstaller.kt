/*
 * Hands an already downloaded, verified APK to the system package installer. On older releases,
 * createPublicCopy first writes a copy to a shared directory that all users can read. The copy's
 * byte count and SHA-256 must match the source, and a caller-supplied check must pass, before it
 * is kept. launch then builds installer intents, content-URI intents from a FileProvider and
 * file-URI intents for the copy and the original, and tries them in order until one starts. Call
 * createPublicCopy first and pass its result, which may be null, as publicCopy.
 */
package com.evvelin.xcertplay

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

object DiPlayApkInstaller {
    private const val TAG = "DiPlayUpdate"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * error holds the first failure with later ones attached as suppressed, or a generic
     * IOException when no intent could be tried.
     */
    data class LaunchResult(val launched: Boolean, val error: Exception? = null)

    /**
     * Counts as legacy when the API level is 17 to 22 or the release string starts with "4." or
     * "5.", so sdk 16 with release "4.1" is legacy too.
     */
    internal fun isLegacyInstall(sdk: Int, release: String): Boolean =
        supportsFileInstall(sdk, release) || release.startsWith("4.") || release.startsWith("5.")

    internal fun supportsFileInstall(sdk: Int, release: String): Boolean =
        sdk in 17..22

    /**
     * ACTION_VIEW comes first, so launch tries it before INSTALL_PACKAGE for the same URI.
     */
    internal fun contentIntents(uri: Uri): List<Intent> = listOf(
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        },
        Intent("android.intent.action.INSTALL_PACKAGE").apply {
            setDataAndType(uri, APK_MIME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    )

    /**
     * Same pair as contentIntents but with a file URI, so the installer must be able to read the
     * path itself, which is why callers run makeWorldReadable first.
     */
    internal fun fileIntents(file: File): List<Intent> = listOf(
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.fromFile(file), APK_MIME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        },
        Intent("android.intent.action.INSTALL_PACKAGE").apply {
            setDataAndType(Uri.fromFile(file), APK_MIME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    )

    /**
     * The loop stops before the filesystem root, whose parentFile is null, and every failure is
     * swallowed.
     */
    internal fun makeWorldReadable(file: File) {
        runCatching {
            file.setReadable(true, false)
            var directory = file.parentFile
            while (directory != null && directory.parentFile != null) {
                directory.setReadable(true, false)
                directory.setExecutable(true, false)
                directory = directory.parentFile
            }
        }
    }

    /**
     * Returns null on non-legacy devices or when no candidate directory yields a copy that passes
     * every check. verify rejects a copy by throwing.
     */
    fun createPublicCopy(context: Context, verifiedApk: File, verify: (File) -> Unit): File? {
        val sdk = Build.VERSION.SDK_INT
        val release = Build.VERSION.RELEASE.orEmpty()
        if (!isLegacyInstall(sdk, release)) return null

        // Prefer globally readable Downloads paths first; app-specific and internal directories
        // are only tried when no earlier directory accepts a verified copy.
        val candidates = linkedSetOf<File>()
        runCatching { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) }
            .getOrNull()?.let(candidates::add)
        runCatching { Environment.getExternalStorageDirectory() }.getOrNull()?.let { storage ->
            candidates += File(storage, "Download")
            candidates += File(storage, "Downloads")
            candidates += storage
        }
        runCatching { context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) }
            .getOrNull()?.let(candidates::add)
        runCatching { context.getExternalFilesDir(null) }.getOrNull()?.let(candidates::add)
        runCatching { context.externalCacheDir }.getOrNull()?.let(candidates::add)
        candidates += File("/sdcard/Download")
        candidates += File("/sdcard")
        candidates += File("/storage/emulated/0/Download")
        candidates += File("/storage/emulated/0")
        candidates += File("/storage/sdcard0/Download")
        candidates += File("/storage/sdcard0")
        candidates += File("/mnt/sdcard")
        candidates += File(context.filesDir, "updates")
        candidates += File(context.cacheDir, "updates")

        // Stops at the first directory that returns a copy, so later directories are never
        // touched.
        return candidates.firstNotNullOfOrNull { directory -> tryCreateCopy(verifiedApk, verify, directory) }
    }

    private fun tryCreateCopy(verifiedApk: File, verify: (File) -> Unit, directory: File): File? {
        if (!directory.isDirectory && !directory.mkdirs()) return null
        // The prefix is the file name minus ".apk", capped at 90 characters, with a fallback when
        // that leaves only blanks.
        val prefix = verifiedApk.name.removeSuffix(".apk").take(90).ifBlank { "DiPlay-update" }
        var shared: File? = null
        return try {
            // createTempFile adds a unique part to the name, so repeated calls never overwrite an
            // earlier copy.
            shared = File.createTempFile("$prefix-", ".apk", directory)
            val external = shared!!
            val sourceDigest = MessageDigest.getInstance("SHA-256")
            val sharedDigest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            val buffer = ByteArray(32 * 1024)
            // The source is hashed while copying, so the digest covers exactly the bytes that were
            // written.
            verifiedApk.inputStream().buffered().use { input ->
                FileOutputStream(external).buffered().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sourceDigest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        copied += read
                    }
                }
            }
            // The copy is read back from disk and hashed separately, so a short or altered write
            // shows up as a different digest.
            external.inputStream().buffered().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sharedDigest.update(buffer, 0, read)
                }
            }
            if (copied != verifiedApk.length() || external.length() != copied ||
                !sourceDigest.digest().contentEquals(sharedDigest.digest())) {
                throw IOException("Shared APK copy differs from the verified download")
            }
            makeWorldReadable(external)
            // verify sees the final, readable file; if it throws, the catch block deletes the
            // copy.
            verify(external)
            external
        } catch (error: Exception) {
            Log.w(TAG, "Unable to make a verified public Downloads copy in $directory", error)
            // shared stays null if createTempFile threw, so nothing is deleted in that case.
            shared?.delete()
            null
        }
    }

    fun launch(context: Context, verifiedApk: File, publicCopy: File?): LaunchResult {
        val intents = mutableListOf<Intent>()
        try {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and only file intents remain.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".apk-updates",
                verifiedApk
            )
            intents += contentIntents(uri).onEach {
                it.clipData = ClipData.newUri(context.contentResolver, "DiPlay update", uri)
            }
        } catch (error: Exception) {
            Log.w(TAG, "FileProvider update URI unavailable", error)
        }

        // Files that are missing are dropped, and distinct removes the duplicate when publicCopy
        // is the same file as verifiedApk.
        val candidates = listOfNotNull(
            publicCopy?.takeIf(File::isFile),
            verifiedApk.takeIf(File::isFile)
        ).distinct()
        val fileIntents = candidates.flatMap { candidate ->
            makeWorldReadable(candidate)
            fileIntents(candidate)
        }
        // On legacy devices, file intents are tried before content intents; otherwise they serve
        // as a fallback.
        if (isLegacyInstall(Build.VERSION.SDK_INT, Build.VERSION.RELEASE.orEmpty())) {
            intents.addAll(0, fileIntents)
        } else {
            intents += fileIntents
        }

        var failure: Exception? = null
        // Success means only that the installer started, not that the package was installed.
        for (intent in intents) {
            try {
                context.startActivity(intent)
                return LaunchResult(true)
            } catch (error: Exception) {
                Log.w(TAG, "System installer rejected ${intent.action} (${intent.data?.scheme})", error)
                failure = failure?.apply { addSuppressed(error) } ?: error
            }
        }
        return LaunchResult(false, failure ?: IOException("No system package installer accepted the APK"))
    }
}
