/*
 * Runs AppUpdateDownloadService end to end under Robolectric. The installer module's
 * startPackageDownload only starts the service; the test takes that intent and drives the service
 * itself against a loopback HTTP server. The service shows a foreground progress notification,
 * writes the file under the cache, then posts a completion or failure notification under one id
 * and on success opens the package installer through a FileProvider uri. runService joins the
 * download thread by name and then drains the main looper, so every check sees the finished state.
 */
package com.zenreno.xqx

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)
  private val notifications = shadowOf(manager)
  private val module = createInstallerModule(BridgeReactContext(app))

  /** Runs the service with [intent] as the system would and waits (bounded) for its download thread. */
  private fun runService(intent: Intent): AppUpdateDownloadService {
    val service = Robolectric.buildService(AppUpdateDownloadService::class.java, intent).create().startCommand(0, 3).get()
    // The download runs on a thread named app-update-download; joining it, for at most ten seconds
    // each, waits for the work without fixed sleeps.
    Thread.getAllStackTraces().keys.filter { it.name == "app-update-download" }.forEach { it.join(10_000) }
    // Runs whatever is still queued on the main looper before the checks read notifications and
    // started activities.
    shadowOf(Looper.getMainLooper()).idle()
    return service
  }

  private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

  @Test
  fun startPackageDownloadDownloadsIntoTheCacheAndOpensTheInstaller() {
    val body = ByteArray(100_000) { it.toByte() }
    // Port 0 lets the system pick a free loopback port, read back through server.address.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/builds/latest.apk"
      // The call resolves true as soon as the service is requested; the requested name's ':', '/'
      // and '?' each become '_', so the file ends up as xqx_2.0_beta_.apk.
      assertEquals(true, installerCall { module.startPackageDownload(url, "xqx:2.0/beta?.apk", "r1", it) }.value)
      val intent = shadowOf(app).nextStartedService
      assertEquals(AppUpdateDownloadService::class.java.name, intent.component!!.className)
      val service = runService(intent)

      // The progress notification carries the running title, the launcher icon and a channel named
      // by the channel-name string.
      val progress = shadowOf(service).lastForegroundNotification
      assertEquals(app.getString(R.string.app_update_download_running_title), progress.title())
      assertEquals(R.drawable.ic_launcher, progress.smallIcon.resId)
      assertEquals(
        app.getString(R.string.app_update_download_channel_name),
        manager.getNotificationChannel(progress.channelId).name,
      )

      val file = File(app.cacheDir, "app-updates/xqx_2.0_beta_.apk")
      assertArrayEquals(body, file.readBytes())
      val installer = shadowOf(app).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, installer.action)
      // The installer gets a content uri from the app's file provider under its cache path, not a
      // raw file path.
      assertEquals("content://com.zenreno.xqx.fileprovider/cache/app-updates/xqx_2.0_beta_.apk", installer.data.toString())
      assertEquals("application/vnd.android.package-archive", installer.type)
      // Reading through the content resolver shows the provider serves exactly the downloaded
      // bytes.
      assertArrayEquals(body, app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })

      // The completion notification, under id 2401, opens the same installer uri when tapped.
      val done = notifications.getNotification(2401)
      assertEquals(app.getString(R.string.app_update_download_completed_title), done.title())
      assertEquals(installer.data, shadowOf(done.contentIntent).savedIntent.data)
      assertTrue(shadowOf(done.contentIntent).isActivity)
      // After a successful download the service stops itself.
      assertTrue(shadowOf(service).isStoppedBySelf)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun unreachableUrlEndsInFailureAndBlankUrlStopsAtOnce() {
    // Binding and then closing a socket yields a loopback port with nothing listening, so the
    // connection is refused.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val intent = Intent(app, AppUpdateDownloadService::class.java).putExtra("downloadUrl", "http://127.0.0.1:$port/a.apk")
    val failed = runService(intent)
    // A failed download posts the failure title under the same id 2401, starts no installer and
    // still stops the service.
    assertEquals(app.getString(R.string.app_update_download_failed_title), notifications.getNotification(2401).title())
    assertNull(shadowOf(app).nextStartedActivity)
    assertTrue(shadowOf(failed).isStoppedBySelf)

    // Clears the failure notification so the next run can be checked for posting none at all.
    manager.cancelAll()
    // A whitespace-only url stops the service at once, without going foreground or notifying.
    val blank = runService(intent.putExtra("downloadUrl", " "))
    assertTrue(shadowOf(blank).isStoppedBySelf)
    assertNull(shadowOf(blank).lastForegroundNotification)
    assertEquals(0, notifications.size())
  }
}
