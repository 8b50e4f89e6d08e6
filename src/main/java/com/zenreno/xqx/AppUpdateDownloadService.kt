/*
 * Downloads an APK from a URL passed in the start intent into a cache folder and then opens the
 * system installer for it. onStartCommand checks the URL, creates the channel and goes foreground,
 * then hands work to a background thread. That thread runs downloadApk, shows a completion or
 * failure notification, and starts the install activity. Status is reported to
 * PackageInstallerModule.emitProgress, keyed by the optional requestId. Every notification uses
 * NOTIFICATION_ID, so each one replaces the one before.
 */
package com.zenreno.xqx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread
import kotlin.math.max

class AppUpdateDownloadService : Service() {
  /**
   * Lazy, so the system service is looked up on first use, after the service context is attached.
   */
  private val notificationManager by lazy { getSystemService(NotificationManager::class.java) }

  /**
   * Binding is refused; the service works only through start requests.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val downloadUrl = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
    val fileName = intent?.getStringExtra(EXTRA_FILE_NAME)
    val requestId = intent?.getStringExtra(EXTRA_REQUEST_ID)

    // A missing or blank URL stops only this start ID, before the service ever goes foreground.
    if (downloadUrl == null || downloadUrl.isBlank()) {
      stopSelf(startId)
      return START_NOT_STICKY
    }

    // On API 26 and later the channel must exist before startForeground posts its notification.
    createNotificationChannel()
    startForeground(NOTIFICATION_ID, buildProgressNotification(progress = 0, indeterminate = true))

    // Network and file I/O run on this thread, so onStartCommand returns at once.
    thread(name = "app-update-download") {
      try {
        sendDownloadProgress(requestId, status = "downloading", receivedBytes = 0L, totalBytes = 0L, ratio = 0.0)
        val apkFile = downloadApk(downloadUrl, fileName, requestId)
        // Completion reports fixed counts of 1 of 1 and a ratio of 1.0, not the real byte totals.
        sendDownloadProgress(requestId, status = "completed", receivedBytes = 1L, totalBytes = 1L, ratio = 1.0)
        // Posted before the installer opens, so tapping it can reopen the installer if that screen
        // is dismissed.
        showCompletedNotification(apkFile)
        installApk(apkFile)
      } catch (error: Exception) {
        sendDownloadProgress(requestId, status = "failed", receivedBytes = 0L, totalBytes = 0L, ratio = 0.0)
        showFailureNotification()
      } finally {
        // Passing false keeps the final completed or failure notification visible after leaving
        // foreground.
        stopForeground(false)
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId)
      }
    }

    return START_NOT_STICKY
  }

  private fun downloadApk(
    downloadUrl: String,
    fileName: String?,
    requestId: String?,
  ): File {
    val updateDirectory = File(cacheDir, "app-updates").apply { mkdirs() }
    // An explicit file name wins over the guessed one, and both are sanitized.
    val outputName = sanitizeFileName(fileName ?: guessFileName(downloadUrl))
    // A file with the same name from an earlier download is overwritten.
    val outputFile = File(updateDirectory, outputName)

    // A URL that is not http or https fails this cast, and the caller's catch handles the error.
    val connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15000
      readTimeout = 30000
      instanceFollowRedirects = true
      requestMethod = "GET"
    }

    // Reading inputStream sends the request, and it throws for HTTP error statuses.
    connection.inputStream.use { inputStream ->
      val totalBytes = max(0L, connection.contentLengthLong)
      var receivedBytes = 0L
      // Starting at -1 means the first computed percentage, even 0, counts as a change.
      var lastPublishedProgress = -1
      // Starting at 0 means the first chunk always passes the 500 ms check.
      var lastUiUpdateAt = 0L

      outputFile.outputStream().use { outputStream ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val readCount = inputStream.read(buffer)
          if (readCount == -1) {
            break
          }

          outputStream.write(buffer, 0, readCount)
          receivedBytes += readCount

          // Multiplying before dividing keeps whole percentages; for example, 5,242,880 of
          // 10,485,760 bytes gives 50.
          val publishProgress = if (totalBytes > 0L) {
            ((receivedBytes * 100) / totalBytes).toInt()
          } else {
            // With an unknown length (-1 clamped to 0), the percentage stays 0, so only the first
            // chunk publishes an update.
            0
          }

          // Progress is published at most every 500 ms and only when the percentage changed.
          val now = System.currentTimeMillis()
          if (publishProgress != lastPublishedProgress && now - lastUiUpdateAt >= 500L) {
            // The ratio is the unrounded fraction from 0 to 1, shown next to the integer
            // percentage.
            val ratio = if (totalBytes > 0L) {
              receivedBytes.toDouble() / totalBytes.toDouble()
            } else {
              0.0
            }
            sendDownloadProgress(requestId, "downloading", receivedBytes, totalBytes, ratio)
            lastPublishedProgress = publishProgress
            lastUiUpdateAt = now
            notificationManager.notify(
              NOTIFICATION_ID,
              buildProgressNotification(publishProgress, indeterminate = totalBytes <= 0L),
            )
          }
        }
      }
    }

    return outputFile
  }

  private fun installApk(apkFile: File) {
    // NEW_TASK is needed to start an activity from a service context.
    val installIntent = createInstallIntent(apkFile).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(installIntent)
  }

  private fun createInstallIntent(apkFile: File): Intent {
    // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
    // covers the app-updates cache folder.
    val uri = FileProvider.getUriForFile(
      this,
      "${packageName}.fileprovider",
      apkFile,
    )

    return Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      // Without the read grant, the installer cannot open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
  }

  private fun createInstallPendingIntent(apkFile: File): PendingIntent {
    // Separate request codes keep the install and launch PendingIntents apart, and
    // FLAG_UPDATE_CURRENT refreshes the data of an existing match.
    return PendingIntent.getActivity(
      this,
      REQUEST_CODE_INSTALL,
      createInstallIntent(apkFile),
      pendingIntentFlags(),
    )
  }

  private fun createLaunchPendingIntent(): PendingIntent? {
    // An app with no launcher activity gets null, and its notifications then have no tap action.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
    return PendingIntent.getActivity(
      this,
      REQUEST_CODE_LAUNCH_APP,
      launchIntent,
      pendingIntentFlags(),
    )
  }

  private fun showCompletedNotification(apkFile: File) {
    notificationManager.notify(
      NOTIFICATION_ID,
      createNotificationBuilder(
        title = getString(R.string.app_update_download_completed_title),
        content = getString(R.string.app_update_download_completed_body),
      )
        .setOngoing(false)
        .setAutoCancel(true)
        .setProgress(0, 0, false)
        .setContentIntent(createInstallPendingIntent(apkFile))
        .build(),
    )
  }

  private fun showFailureNotification() {
    notificationManager.notify(
      NOTIFICATION_ID,
      createNotificationBuilder(
        title = getString(R.string.app_update_download_failed_title),
        content = getString(R.string.app_update_download_failed_body),
      )
        .setOngoing(false)
        .setAutoCancel(true)
        .setProgress(0, 0, false)
        .build(),
    )
  }

  private fun buildProgressNotification(progress: Int, indeterminate: Boolean): Notification {
    return createNotificationBuilder(
      title = getString(R.string.app_update_download_running_title),
      content = if (indeterminate) {
        getString(R.string.app_update_download_running_indeterminate)
      } else {
        // Out-of-range values are clamped; for example, 150 is shown as 100.
        getString(R.string.app_update_download_running_percent, progress.coerceIn(0, 100))
      },
    )
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(
        if (indeterminate) 0 else 100,
        progress.coerceIn(0, 100),
        indeterminate,
      )
      .build()
  }

  private fun createNotificationBuilder(title: String, content: String): Notification.Builder {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }

    return builder
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(content)
      .setShowWhen(true)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setPriority(Notification.PRIORITY_DEFAULT)
      .setContentIntent(createLaunchPendingIntent())
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val channel = NotificationChannel(
      CHANNEL_ID,
      getString(R.string.app_update_download_channel_name),
      NotificationManager.IMPORTANCE_DEFAULT,
    )
    notificationManager.createNotificationChannel(channel)
  }

  private fun sendDownloadProgress(
    requestId: String?,
    status: String,
    receivedBytes: Long,
    totalBytes: Long,
    ratio: Double,
  ) {
    PackageInstallerModule.emitProgress(
      requestId,
      status,
      receivedBytes,
      totalBytes,
      ratio,
    )
  }

  private fun guessFileName(downloadUrl: String): String {
    return try {
      val lastSegment = Uri.parse(downloadUrl).lastPathSegment.orEmpty()
      // For example, ".../app-release.apk?x=1" keeps "app-release.apk", because the query is not
      // part of the path, while ".../download" falls back to the default name.
      if (lastSegment.endsWith(".apk", ignoreCase = true)) {
        lastSegment
      } else {
        "xqx-update.apk"
      }
    } catch (e: Exception) {
      "xqx-update.apk"
    }
  }

  private fun sanitizeFileName(fileName: String): String {
    // For example, "my:app?.apk" becomes "my_app_.apk", and an empty or all-space name becomes the
    // default.
    return fileName.replace(Regex("[<>:\"/\\\\|?*]"), "_").take(200).ifBlank {
      "xqx-update.apk"
    }
  }

  private fun pendingIntentFlags(): Int {
    // On API 31 and later a PendingIntent must state its mutability, and FLAG_IMMUTABLE meets
    // that.
    return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  }

  companion object {
    private const val CHANNEL_ID = "app_update_download_v2"
    private const val NOTIFICATION_ID = 2401
    private const val REQUEST_CODE_LAUNCH_APP = 2402
    private const val REQUEST_CODE_INSTALL = 2403
    /**
     * These keys must match the extra names the starting code uses.
     */
    private const val EXTRA_DOWNLOAD_URL = "downloadUrl"
    private const val EXTRA_FILE_NAME = "fileName"
    private const val EXTRA_REQUEST_ID = "requestId"
  }
}
