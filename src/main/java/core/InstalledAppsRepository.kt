package core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

/**
 * The launchable installed apps, as maps of packageName and label. The list is loaded off the main
 * thread, kept in memory until a forced refresh, and replied on the main thread.
 */
object InstalledAppsRepository {
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var cached: List<Map<String, String>>? = null

    fun loadInstalledApps(context: Context, forceRefresh: Boolean, result: MethodChannel.Result) {
        executor.execute {
            try {
                val apps = cached.takeUnless { forceRefresh } ?: queryLaunchableApps(context).also { cached = it }
                mainHandler.post { result.success(apps) }
            } catch (e: Exception) {
                mainHandler.post { result.error("load_installed_apps_failed", e.message, null) }
            }
        }
    }

    private fun queryLaunchableApps(context: Context): List<Map<String, String>> {
        val packageManager = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcherIntent, 0)
            .distinctBy { it.activityInfo.packageName }
            .map {
                mapOf(
                    "packageName" to it.activityInfo.packageName,
                    "label" to it.loadLabel(packageManager).toString()
                )
            }
    }
}
