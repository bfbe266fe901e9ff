package com.torteren.guardian

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * The in-app updater core: a version-manifest check, a RESUMABLE APK
 * download, and the install handoff. The partial file is keyed by the target
 * versionCode, so a resumed download can never accidentally be spliced onto
 * a DIFFERENT version.
 *
 * The manifest ([VERSION_URL]) is a tiny static JSON with the fields
 * `versionCode`, `versionName` and `url`.
 */
object Updater {

  private const val TAG = "Updater"

  val VERSION_URL: String get() = System.getProperty("guardian.versionUrl", "https://downloads.example/guardian/guardian-version.json")

  private const val CONNECT_TIMEOUT_MS = 15_000

  private const val READ_TIMEOUT_MS = 120_000

  private const val BUFFER_SIZE = 64 * 1024

  /** What the manifest tells us about the latest build. */
  data class Info(val versionCode: Long, val versionName: String, val url: String)

  /** Parse a manifest JSON; null when the fields we need are missing. */
  fun parseInfo(json: JSONObject): Info? {
    val code = json.optLong("versionCode", -1L)
    val url = json.optString("url").trim()
    if (code < 0 || url.isEmpty()) return null
    return Info(code, json.optString("versionName"), url)
  }

  /** Whether [serverVersionCode] is strictly newer than [installedVersionCode]. */
  fun isNewer(serverVersionCode: Long, installedVersionCode: Long): Boolean =
    serverVersionCode > installedVersionCode

  /** The partial download for versionCode [versionCode]. Keyed by target
    * version: a leftover partial for OLD code is never resumed. */
  fun partFile(context: Context, versionCode: Long): File =
    File(context.cacheDir, "guardian-update-$versionCode.apk.part")

  /** The completed APK, always the same path so the install handoff is simple. */
  fun finalFile(context: Context): File =
    File(context.cacheDir, "guardian-update.apk")

  /**
   * Check the manifest. Returns null when there's nothing to offer OR when
   * the check failed — an update check never surfaces an error.
   * BLOCKING — call off the main thread.
   */
  fun fetchInfo(): Info? {
    return try {
      val connection = URL(VERSION_URL).openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = CONNECT_TIMEOUT_MS
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
          Log.w(TAG, "version check: HTTP $code")
          return null
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        try { parseInfo(JSONObject(body)) } catch (e: Exception) { null }
      } finally {
        connection.disconnect()
      }
    } catch (e: Exception) {
      Log.w(TAG, "version check failed: ${e.javaClass.simpleName}")
      null
    }
  }

  /**
   * Download [info]'s APK, resuming any partial download for the same version
   * with an HTTP Range request (a 200 reply to a ranged request means the
   * server sent the whole file, so the partial is discarded). [onProgress]
   * reports (bytesSoFar, totalBytes) — totalBytes is -1 when the server didn't
   * say. Returns null on success, or a short reason string on failure; the
   * partial file is kept for the next resume.
   * BLOCKING — call off the main thread.
   */
  fun download(
    context: Context,
    info: Info,
    onProgress: (bytesSoFar: Long, totalBytes: Long) -> Unit,
  ): String? {
    val part = partFile(context, info.versionCode)
    var resumedFrom = if (part.exists()) part.length() else 0L

    try {
      val connection = URL(info.url).openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        if (resumedFrom > 0) {
          connection.setRequestProperty("Range", "bytes=$resumedFrom-")
          Log.i(TAG, "resuming from byte $resumedFrom")
        }
        val code = connection.responseCode
        when (code) {
          HttpURLConnection.HTTP_PARTIAL ->
            Unit // ranged resume accepted — append below
          HttpURLConnection.HTTP_OK -> {
            // Full body: the server ignored (or doesn't do) ranges — start over.
            if (resumedFrom > 0) {
              part.delete()
              resumedFrom = 0L
            }
          }
          else -> return "download HTTP $code"
        }

        val contentLength = connection.contentLengthLong   // bytes of unreceived body
        val total = if (contentLength >= 0) contentLength + resumedFrom else -1L

        connection.inputStream.use { input ->
          FileOutputStream(part, resumedFrom > 0).use { output ->
            val buffer = ByteArray(BUFFER_SIZE)
            var received = resumedFrom
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) {
              output.write(buffer, 0, read)
              received += read
              onProgress(received, total)
            }
          }
        }
      } finally {
        connection.disconnect()
      }
    } catch (e: Exception) {
      Log.w(TAG, "download failed: ${e.javaClass.simpleName}")
      return "download: ${e.message ?: e.javaClass.simpleName}"
    }

    val final = finalFile(context)
    if (final.exists()) final.delete()
    if (!part.renameTo(final)) return "could not finalize download"
    return null
  }

  /**
   * The "install this APK" intent for a completed download — hand it to
   * startActivity. The URI is a FileProvider URI (authority
   * `<packageName>.updates`) so the installer can read the private-cache
   * file across the package boundary.
   */
  fun installIntent(context: Context, apk: File): Intent {
    val uri =
      FileProvider.getUriForFile(
        context,
        "${context.packageName}.updates",
        apk,
      )
    return Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

}
