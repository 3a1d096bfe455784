/*
 * Robolectric tests of app start. The launcher opens SplashActivity, which after a delay hands its
 * route extra to MainActivity and finishes, or does nothing if destroyed first. The analytics
 * plugin appears only once consent is stored.
 */
package com.telvator.lmhynzz

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import core.UmengInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app as the launcher does; the README's start command runs this test. */
    @Test
    fun launcherShowsSplashThenMainActivityWithTitle() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() also checks that exactly one launcher activity exists.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        assertEquals(SplashActivity::class.java.name, launcher)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch.putExtra("route", "/home")).setup().get()
        val image = (splash.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0) as ImageView
        assertNotNull(image.drawable)
        // Nothing has started at 1100 ms but MainActivity has by 1300 ms, so the splash delay
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertNull(shadowOf(splash).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("/home", next.getStringExtra("route"))
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("示例火焰鸟直装", main.title)
        println("Activity in front: ${main.javaClass.name}; title: ${main.title}")
    }

    @Test
    fun splashDestroyedBeforeItsTimeOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // A splash destroyed before its delay starts nothing, even after two seconds.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun analyticsWaitForStoredConsent() {
        val withoutConsent = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(withoutConsent.flutterEngine!!.plugins.all.any { it is UmengCommonSdkPlugin })

        // Re-running the application's onCreate with consent stored initializes analytics, and a
        // new MainActivity then registers the plugin exactly once.
        storeConsent()
        (app as MainApplication).onCreate()
        assertTrue(UmengInitializer.initialized)
        val withConsent = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, withConsent.flutterEngine!!.plugins.all.count { it is UmengCommonSdkPlugin })
        assertEquals(9, withConsent.flutterEngine!!.plugins.all.size)
    }
}
