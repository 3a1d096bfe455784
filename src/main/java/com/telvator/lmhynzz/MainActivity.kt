/*
 * Hosts the Flutter UI and answers its calls on the fanhua/app_control channel. It checks and
 * requests app-list access, lists and launches installed apps, opens URLs and settings pages, and
 * downloads and installs an update APK. configureFlutterEngine creates the crosshair and capture
 * bridges, registers plugins and installs the channel handler. Lifecycle callbacks then pass
 * resume, pause, permission and activity results to those bridges before this class handles its
 * own request code. pendingPermissionCallback, pendingApkFile and downloadId carry work across
 * callbacks that arrive later. The analytics plugins are added only once privacy consent is
 * stored.
 */
package com.telvator.lmhynzz

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.telvator.lmhynzz.capture.ScreenCaptureHandler
import com.telvator.lmhynzz.crosshair.CrosshairPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin

import core.InstalledAppsRepository
import core.StringResources
import core.UmengInitializer

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

import java.io.File

import k1.f_2

import q2.i0_2

import r2.bb

import w1.d0_2

class MainActivity : FlutterActivity() {
    /**
     * Target file of the latest startDownload. installApk reads it when the matching completion
     * broadcast arrives, and each new download replaces it.
     */
    private var pendingApkFile: File? = null
    /**
     * Registered at most once by registerDownloadReceiver and unregistered only in onDestroy, so
     * one receiver serves every download started while this activity lives.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Keeps registerUmengPlugins from adding its plugins twice. That matters because consent may
     * exist at configure time or arrive later through the channel.
     */
    private var umengPluginsRegistered = false
    /**
     * Holds the channel result between requestPermissions and onRequestPermissionsResult. While it
     * is non-null, a second request is rejected instead of overwriting the first.
     */
    private var pendingPermissionCallback: MethodChannel.Result? = null
    /**
     * Lets a bridge created after onResume still be resumed. It also makes moveTaskToBackground
     * and launchInstalledApp refuse while the activity is not in front.
     */
    private var activityResumed = false
    private var captureBridge: ScreenCaptureHandler? = null
    private var crosshairBridge: CrosshairPlugin? = null
    /**
     * Id returned by DownloadManager.enqueue, and -1 before any download. The receiver ignores
     * completions for every other id.
     */
    private var downloadId: Long = -1L

    companion object {
        private const val APP_CHANNEL = "fanhua/app_control"
        /**
         * Request code for the vendor app-list permission. The capture and crosshair bridges see
         * permission results first and may claim other codes.
         */
        private const val REQUEST_APP_LIST_PERMISSION = 2601
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The engine can be configured while bridges already exist, so each old bridge is closed
        // before it is replaced.
        crosshairBridge?.close()
        crosshairBridge = CrosshairPlugin(this, flutterEngine.dartExecutor.binaryMessenger).also {
            // onResume only reaches the bridge that existed when it ran, so a bridge created
            // afterwards is resumed here.
            if (activityResumed) {
                it.onResume()
            }
        }
        captureBridge?.close()
        captureBridge = ScreenCaptureHandler(this, flutterEngine.dartExecutor.binaryMessenger)
        registerCorePlugins(flutterEngine)
        // Without stored consent, the analytics plugins wait until Dart calls
        // prepareUmengAnalyticsInitialization.
        if (hasPrivacyConsent()) {
            registerUmengPlugins(flutterEngine)
        }
        scheduleTitleUpdates()
        
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "prepareUmengAnalyticsInitialization" -> {
                        // Consent is re-read from shared preferences on every call, so agreeing in
                        // the Dart UI takes effect without a restart. The plugins are registered
                        // before the SDK is initialized.
                        if (!hasPrivacyConsent()) {
                            result.error(
                                "privacy_not_agreed",
                                "Privacy consent is required before initializing Umeng.",
                                null
                            )
                            return@setMethodCallHandler
                        }
                        registerUmengPlugins(flutterEngine)
                        UmengInitializer.initialize(this)
                        result.success(null)
                    }
                    "getAppBuildNumber" -> {
                        // 直接返回版本号
                        result.success("600")
                    }
                    "getAppListPermissionStatus" -> {
                        result.success(getPermissionStatus())
                    }
                    "requestAppListPermission" -> {
                        requestAppListPermission(result)
                    }
                    "getInstalledApps" -> {
                        // A missing consent and a missing access both give the same error code and
                        // message, so Dart sees one condition.
                        if (!hasPrivacyConsent()) {
                            result.error("app_list_permission_required", "请先允许读取应用列表", null)
                            return@setMethodCallHandler
                        }

                        val permissionStatus = getPermissionStatus()
                        // hasAccess needs QUERY_ALL_PACKAGES, or an SDK below R. Where the vendor
                        // permission is dangerous, it also needs that permission granted.
                        if (permissionStatus["hasAccess"] != true) {
                            result.error("app_list_permission_required", "请先允许读取应用列表", null)
                            return@setMethodCallHandler
                        }
                        // Anything but a Boolean true counts as false, including a missing
                        // argument or the string "true".
                        val forceRefresh = call.argument<Any>("forceRefresh") as? Boolean == true
                        // The result is handed on rather than answered here, so this branch sends
                        // no reply of its own.
                        InstalledAppsRepository.loadInstalledApps(applicationContext, forceRefresh, result)
                    }
                    "launchInstalledApp" -> {
                        // A null or blank packageName becomes an empty string, which
                        // launchInstalledApp rejects with false.
                        result.success(launchInstalledApp(call.argument<String>("packageName")?.trim().orEmpty()))
                    }
                    "openAppListPermissionSettings" -> {
                        result.success(openAppDetailsSettings())
                    }
                    "moveTaskToBackground" -> {
                        // moveTaskToBack is tried only while the activity is in front and alive.
                        // Otherwise false is returned without an error.
                        if (!activityResumed || isFinishing || isDestroyed) {
                            result.success(false)
                        } else {
                            try {
                                result.success(moveTaskToBack(true))
                            } catch (_: Exception) {
                                result.error(
                                    "move_task_failed",
                                    "返回桌面失败，请重试",
                                    null
                                )
                            }
                        }
                    }
                    "openExternalUrl" -> {
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        if (url.isEmpty()) {
                            result.success(false)
                        } else {
                            try {
                                // Any scheme is passed to ACTION_VIEW. If no activity handles it,
                                // startActivity throws and the caller gets false.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                                result.success(true)
                            } catch (_: Exception) {
                                result.success(false)
                            }
                        }
                    }
                    "downloadUpdatePackage" -> {
                        // Blank URLs give false here, and non-http(s) schemes give false inside
                        // startDownload. Exceptions from DownloadManager come back as
                        // download_update_failed with their message.
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        if (url.isEmpty()) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        try {
                            result.success(startDownload(url))
                        } catch (e: Exception) {
                            result.error("download_update_failed", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleTitleUpdates()
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        crosshairBridge?.onResume()
        scheduleTitleUpdates()
    }

    override fun onPause() {
        // The flag is cleared first, so launch and background requests are refused from this point
        // on.
        activityResumed = false
        crosshairBridge?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        crosshairBridge?.close()
        crosshairBridge = null
        captureBridge?.close()
        captureBridge = null
        // unregisterReceiver throws for a receiver that is not registered, and runCatching keeps
        // teardown going in that case.
        downloadReceiver?.let { runCatching { unregisterReceiver(it) } }
        downloadReceiver = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A true return means a bridge consumed the result. Only results no bridge claimed reach
        // the app-list handling below.
        if (captureBridge?.onRequestPermissionsResult(requestCode, grantResults) == true) {
            return
        }
        if (crosshairBridge?.onRequestPermissionsResult(requestCode, grantResults) == true) {
            return
        }
        if (requestCode != REQUEST_APP_LIST_PERMISSION) {
            return
        }

        // With no pending result there is nobody to answer. The callback is cleared before
        // replying, so a new request can start.
        val result = pendingPermissionCallback ?: return
        pendingPermissionCallback = null

        // An empty grantResults, which Android delivers when the request is cancelled, counts as
        // denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // After a denial, this is true only while the system would still show the dialog. A
        // permanent denial gives false, so Dart can send the user to settings instead.
        val canRequestAgain = !granted &&
            isVendorPermissionAvailable() &&
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                "com.android.permission.GET_INSTALLED_APPS"
            )
        result.success(
            hashMapOf(
                "granted" to granted,
                "systemPermissionAvailable" to true,
                "permissionWindowShown" to true,
                "canRequestAgain" to canRequestAgain
            )
        )
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        captureBridge?.onActivityResult(requestCode, resultCode, data)
        crosshairBridge?.onActivityResult(requestCode)
    }

    /**
     * A plugin that throws while being added is ignored, so the remaining plugins still register.
     */
    private fun registerPlugin(flutterEngine: FlutterEngine, plugin: FlutterPlugin) {
        try {
            flutterEngine.plugins.add(plugin)
        } catch (_: Exception) {
        }
    }

    private fun applyTaskTitle() {
        // Falls back to a fixed name when the string resource is blank.
        val appName = getString(StringResources.appName).trim().ifEmpty { "示例火焰鸟直装" }
        title = appName
        // The task description sets the label in the recents screen, which setting title alone
        // does not change.
        setTaskDescription(ActivityManager.TaskDescription(appName))
    }

    /**
     * Example: on SDK 30 with QUERY_ALL_PACKAGES granted and the vendor permission not dangerous,
     * vendorAvailable is false and hasAccess is true. If the vendor permission is dangerous but
     * not granted, hasAccess is false and canRequestVendorPermission is true.
     */
    private fun getPermissionStatus(): HashMap<String, Boolean> {
        val vendorAvailable = isVendorPermissionAvailable()
        val vendorGranted = vendorAvailable && isVendorPermissionGranted()

        return hashMapOf(
            "hasAccess" to
                (hasQueryAllPackagesPermission() && (!vendorAvailable || vendorGranted)),
            "vendorPermissionAvailable" to vendorAvailable,
            "vendorPermissionGranted" to vendorGranted,
            "canRequestVendorPermission" to (vendorAvailable && !vendorGranted)
        )
    }

    private fun hasPrivacyConsent(): Boolean {
        // Reads the key that Flutter's shared_preferences plugin writes, with its "flutter."
        // prefix. MainApplication repeats the same read.
        return getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)
    }

    private fun hasQueryAllPackagesPermission(): Boolean {
        // Package visibility is not filtered below Android 11 (R), so no grant is needed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            ContextCompat.checkSelfPermission(
                this,
                "android.permission.QUERY_ALL_PACKAGES"
            ) == PackageManager.PERMISSION_GRANTED
    }

    // 厂商的读取应用列表权限仅在声明为危险权限时才需要申请
    private fun isVendorPermissionAvailable(): Boolean {
        // protectionLevel is masked to its base bits because flags can be ORed into it. A device
        // that does not define the permission throws NameNotFoundException, which counts as not
        // available.
        return try {
            val permissionInfo = packageManager.getPermissionInfo(
                "com.android.permission.GET_INSTALLED_APPS",
                0
            )
            (permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) ==
                PermissionInfo.PROTECTION_DANGEROUS
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isVendorPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            "com.android.permission.GET_INSTALLED_APPS"
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Answers at once when no dialog is needed. Without a dangerous vendor permission, granted
     * mirrors QUERY_ALL_PACKAGES. If the permission is already granted, granted is true. Otherwise
     * the result waits for onRequestPermissionsResult, which replies with the same four keys.
     */
    private fun requestAppListPermission(result: MethodChannel.Result) {
        if (!isVendorPermissionAvailable()) {
            val permissionStatus = hashMapOf(
                "granted" to hasQueryAllPackagesPermission(),
                "systemPermissionAvailable" to false,
                "permissionWindowShown" to false,
                "canRequestAgain" to false
            )
            result.success(permissionStatus)
            return
        }

        if (isVendorPermissionGranted()) {
            val permissionStatus = hashMapOf(
                "granted" to true,
                "systemPermissionAvailable" to true,
                "permissionWindowShown" to false,
                "canRequestAgain" to false
            )
            result.success(permissionStatus)
            return
        }

        if (pendingPermissionCallback != null) {
            result.error(
                "permission_request_in_progress",
                "The app list permission request is already in progress.",
                null
            )
            return
        }

        pendingPermissionCallback = result
        ActivityCompat.requestPermissions(
            this,
            arrayOf("com.android.permission.GET_INSTALLED_APPS"),
            REQUEST_APP_LIST_PERMISSION
        )
    }

    private fun registerCorePlugins(flutterEngine: FlutterEngine) {
        // These plugins are added on every engine configuration whether or not consent exists,
        // unlike those in registerUmengPlugins.
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, i0_2())
        registerPlugin(flutterEngine, d0_2())
        registerPlugin(flutterEngine, bb())
    }

    private fun registerUmengPlugins(flutterEngine: FlutterEngine) {
        if (umengPluginsRegistered) {
            return
        }
        registerPlugin(flutterEngine, f_2())
        registerPlugin(flutterEngine, r1.a_2())
        registerPlugin(flutterEngine, s1.a_2())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())
        // Set even if some adds failed inside registerPlugin, so failed plugins are not retried.
        umengPluginsRegistered = true
    }

    private fun launchInstalledApp(packageName: String): Boolean {
        // Refuses while not in front or while finishing, returning false instead of starting
        // another app from the background.
        if (packageName.isEmpty() || !activityResumed || isFinishing || isDestroyed) {
            return false
        }

        return try {
            // A package without a launcher activity gives a null intent and false. NEW_TASK opens
            // the target in its own task.
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun openAppDetailsSettings(): Boolean {
        return try {
            // The package: URI opens this app's own details page, where the user can grant
            // permissions by hand.
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            ))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Applies the title now, after the current queue of view work, and again at 500 ms and 1500
     * ms, so a title changed during startup is set back. It runs from onCreate, onResume and
     * configureFlutterEngine, so rounds can overlap.
     */
    private fun scheduleTitleUpdates() {
        applyTaskTitle()
        window.decorView.post { applyTaskTitle() }
        window.decorView.postDelayed({ applyTaskTitle() }, 500)
        window.decorView.postDelayed({ applyTaskTitle() }, 1500)
    }

    private fun startDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme?.lowercase() !in listOf("http", "https")) {
            return false
        }

        // App-specific external directory. It is null when shared storage is unavailable, which
        // ends the call with false.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // The millisecond timestamp gives each download a distinct file name, so an older APK is
        // not overwritten.
        val apkFile = File(
            downloadDir,
            "fanhua_update_${System.currentTimeMillis()}.apk"
        )
        // Set before enqueue. A second download replaces both this and downloadId, so only the
        // latest is installed.
        pendingApkFile = apkFile

        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationUri(Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(request)
        // Registered after enqueue. registerDownloadReceiver does nothing if a receiver already
        // exists.
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) {
            return
        }

        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val completedDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1L
                )
                // Completions for any other id are ignored. That includes an earlier download that
                // a newer one replaced, and a missing extra, which reads as -1.
                if (completedDownloadId != downloadId) {
                    return
                }

                // The completion broadcast is also sent for failed downloads, so the status is
                // checked before installing.
                if (isDownloadComplete(completedDownloadId)) {
                    installApk()
                } else {
                    Toast.makeText(
                        context,
                        "更新包下载失败，请稍后重试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver registered at runtime must state whether it is exported.
            // The completion broadcast comes from the download provider, another app, so exported.
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    private fun isDownloadComplete(downloadId: Long): Boolean {
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        // use closes the cursor on every return path. A missing row, as for a removed download, or
        // a missing status column counts as not complete; only STATUS_SUCCESSFUL counts.
        downloadManager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex < 0) {
                return false
            }
            return cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    // 更新包必须与当前应用包名一致，系统安装器会据此校验签名是否相同
    private fun isPackageOfThisApp(apkFile: File): Boolean {
        return try {
            // getPackageArchiveInfo returns null for a file that is not a readable APK, so a
            // corrupt download also fails this check.
            packageManager.getPackageArchiveInfo(apkFile.path, 0)?.packageName == packageName
        } catch (_: Exception) {
            false
        }
    }

    private fun installApk() {
        // Returns without doing anything when no download was started in this activity instance.
        val apkFile = pendingApkFile ?: return
        if (!apkFile.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isPackageOfThisApp(apkFile)) {
            // An APK that fails the check is deleted so it cannot be installed later from this
            // path.
            apkFile.delete()
            Toast.makeText(this, "更新包校验失败，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // From Android 8 (O), installing APKs needs the per-app unknown-sources grant. Without it
        // the user is sent to that settings page, and nothing in this class retries the install
        // afterwards.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(this, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            startActivity(settingsIntent)
            return
        }

        // The authority must match a FileProvider whose paths cover this directory, otherwise
        // getUriForFile throws IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            this,
            "com.telvator.lmhynzz.update.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Apps targeting Android 7 or later cannot pass file URIs to other apps, so a content
            // URI is used. The read grant lets the installer open it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(installIntent)
    }
}
