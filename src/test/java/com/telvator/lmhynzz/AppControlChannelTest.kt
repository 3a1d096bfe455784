/*
 * Robolectric tests of MainActivity's app-control channel. Each test builds a fresh activity,
 * sends method calls through activity.call, and checks the replies, the activities started and the
 * toasts shown. Permissions, installed packages, download requests and their completion broadcasts
 * are faked through Robolectric shadows. Replies that come back after the call returns are waited
 * for with awaitReply. Together the tests pin down consent before analytics or the app list, the
 * vendor app-list permission flow, the installed-app cache, foreground-only actions, and the
 * checks before an update package reaches the installer.
 */
package com.telvator.lmhynzz

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Looper
import android.provider.Settings
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import core.UmengInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppControlChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() drives the activity to resumed; tests that need it in the background call
     * controller.pause().
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun call(method: String, arguments: Any? = null) = activity.call("fanhua/app_control", method, arguments)

    /**
     * Idles the main looper and polls every 10 ms, for about five seconds in all, for replies that
     * arrive after the call returns.
     */
    private fun awaitReply(reply: Reply): Reply {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.done) return reply
            Thread.sleep(10)
        }
        throw AssertionError("no reply")
    }

    /**
     * With this permission defined, granting QUERY_ALL_PACKAGES no longer gives app-list access on
     * its own.
     */
    private fun defineVendorPermission() {
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = "com.android.permission.GET_INSTALLED_APPS"
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
    }

    /**
     * A package plus an activity with a MAIN and LAUNCHER filter, so a launcher query finds it
     * under the given label.
     */
    private fun installLaunchable(packageName: String, label: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @Test
    fun prepareUmengNeedsConsentThenRegistersOnce() {
        // Refused until consent is stored; after that, repeated calls succeed and the analytics
        // plugin is registered once.
        assertEquals("privacy_not_agreed", call("prepareUmengAnalyticsInitialization").code)

        storeConsent()
        assertTrue(call("prepareUmengAnalyticsInitialization").done)
        assertNull(call("prepareUmengAnalyticsInitialization").code)
        assertTrue(UmengInitializer.initialized)
        assertEquals(1, activity.flutterEngine!!.plugins.all.count { it is UmengCommonSdkPlugin })
    }

    @Test
    fun buildNumberAndUnknownMethod() {
        assertEquals("600", call("getAppBuildNumber").value)
        assertEquals("notImplemented", call("noSuchMethod").code)
    }

    @Test
    fun appListPermissionAsksOnceAndAnswersThroughTheResult() {
        // While the vendor permission is undefined, QUERY_ALL_PACKAGES alone is enough and a
        // request shows no window.
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
        assertEquals(true, (call("getAppListPermissionStatus").value as Map<*, *>)["hasAccess"])
        assertEquals(false, (call("requestAppListPermission").value as Map<*, *>)["permissionWindowShown"])

        defineVendorPermission()
        assertEquals(false, (call("getAppListPermissionStatus").value as Map<*, *>)["hasAccess"])
        val first = call("requestAppListPermission")
        // The reply waits for the permission result, and a second request in the meantime is
        // refused.
        assertFalse(first.done)
        assertEquals(2601, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("permission_request_in_progress", call("requestAppListPermission").code)

        shadowOf(app).grantPermissions("com.android.permission.GET_INSTALLED_APPS")
        // The result is fed straight into the activity with the request code it used; only then
        // does the first call answer.
        activity.onRequestPermissionsResult(2601, arrayOf("com.android.permission.GET_INSTALLED_APPS"), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, (first.value as Map<*, *>)["granted"])
        assertEquals(true, (call("getAppListPermissionStatus").value as Map<*, *>)["hasAccess"])

        assertEquals(true, call("openAppListPermissionSettings").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun installedAppsNeedConsentAndPermissionAndStayCachedUntilForced() {
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
        // Without consent, app-list access does not help.
        assertEquals("app_list_permission_required", call("getInstalledApps").code)
        storeConsent()
        defineVendorPermission()
        assertEquals("app_list_permission_required", call("getInstalledApps").code)
        shadowOf(app).grantPermissions("com.android.permission.GET_INSTALLED_APPS")

        installLaunchable("com.example.game", "Game")
        // forceRefresh makes the package manager be queried anew.
        val first = awaitReply(call("getInstalledApps", mapOf("forceRefresh" to true))).value as List<*>
        assertTrue(first.contains(mapOf("packageName" to "com.example.game", "label" to "Game")))

        installLaunchable("com.example.chat", "Chat")
        // Without forceRefresh the earlier list comes back, so the app installed since is missing
        // until the next forced refresh.
        val cached = awaitReply(call("getInstalledApps")).value as List<*>
        assertEquals(first, cached)
        val refreshed = awaitReply(call("getInstalledApps", mapOf("forceRefresh" to true))).value as List<*>
        assertTrue(refreshed.contains(mapOf("packageName" to "com.example.chat", "label" to "Chat")))

        // The package name is trimmed, and the launch intent carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals(true, call("launchInstalledApp", mapOf("packageName" to " com.example.game ")).value)
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.game", launched.component?.packageName)
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(false, call("launchInstalledApp", mapOf("packageName" to "com.example.absent")).value)
        // Once paused, the activity refuses to launch other apps.
        controller.pause()
        assertEquals(false, call("launchInstalledApp", mapOf("packageName" to "com.example.game")).value)
    }

    @Test
    fun moveTaskToBackgroundOnlyInTheForeground() {
        assertEquals(true, call("moveTaskToBackground").value)
        controller.pause()
        assertEquals(false, call("moveTaskToBackground").value)
    }

    @Test
    fun openExternalUrlOpensTheViewerAndRefusesAnEmptyUrl() {
        // Surrounding spaces are trimmed; a blank URL returns false and starts nothing.
        assertEquals(true, call("openExternalUrl", mapOf("url" to " https://example.com/help ")).value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/help", view.dataString)
        assertEquals(false, call("openExternalUrl", mapOf("url" to "  ")).value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** aapt's resource APK carries this app's package name. */
    private val thisAppsApk = File("target/app-resources.apk")

    private fun downloadAndComplete(apkContent: File?, status: Int): File {
        assertEquals(true, call("downloadUpdatePackage", mapOf("url" to "https://example.com/app.apk")).value)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Takes the highest id that has a request, which is the download this call just queued.
        val id = (0L..downloads.requestCount).last { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        request.status = status
        val target = File(request.destination.path!!)
        // Null content leaves the destination unwritten, as for a failed download.
        apkContent?.copyTo(target, overwrite = true)
        // Completion is announced as a broadcast, then the looper is idled so the receiver runs
        // before the test goes on.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return target
    }

    @Test
    fun updateDownloadOpensTheInstallerThroughTheFileProvider() {
        // Without leave to install packages, the settings screen for it opens instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        downloadAndComplete(thisAppsApk, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // The download provider, another app, sends the completion broadcast.
        val receiver = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)

        // FileProvider keeps its roots for the process, so this is the one test that reaches it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val target = downloadAndComplete(thisAppsApk, DownloadManager.STATUS_SUCCESSFUL)
        // The update lands in the app's external Download folder.
        assertEquals(app.getExternalFilesDir("Download"), target.parentFile)

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        assertEquals("com.telvator.lmhynzz.update.fileprovider", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateDownloadChecksUrlStatusPackageAndInstallPermission() {
        // An empty URL and an ftp URL are both refused.
        assertEquals(false, call("downloadUpdatePackage", mapOf("url" to "")).value)
        assertEquals(false, call("downloadUpdatePackage", mapOf("url" to "ftp://example.com/app.apk")).value)

        downloadAndComplete(null, DownloadManager.STATUS_FAILED)
        // A failed download is reported with a toast.
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        // A file that is not an APK of this app is deleted and reported with a toast, and the
        // installer is never opened.
        val foreign = File.createTempFile("foreign", ".apk").apply { writeText("not an apk") }
        val target = downloadAndComplete(foreign, DownloadManager.STATUS_SUCCESSFUL)
        assertFalse(target.exists())
        assertEquals("更新包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
