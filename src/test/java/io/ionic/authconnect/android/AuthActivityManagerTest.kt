/*
 * Robolectric tests for AuthActivityManager, which opens the "url" extra in a Custom Tab styled
 * from AuthConnect's options, stores the redirect Uri and finishes. AuthConnect and
 * AuthActivityManager hold static state, so reset clears config, authCode and isCustomTabsOpen
 * after each test. launchTab also clears the open flag, so a later launch in the same test starts
 * from a closed tab.
 */
package io.ionic.authconnect.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AuthActivityManagerTest {
  private val url = Uri.parse("https://auth.example.com/authorize")

  @After
  fun reset() {
    // Reflection sets the lateinit backing field back to null, so the next test sees setup as not
    // done.
    AuthConnect::class.java.getDeclaredField("config").apply { isAccessible = true }.set(null, null)
    AuthConnect.authCode = null
    AuthActivityManager.isCustomTabsOpen = false
  }

  private fun start(intent: Intent = Intent().putExtra("url", url)) =
    Robolectric.buildActivity(AuthActivityManager::class.java, intent).setup()

  /**
   * Returns the recorded startActivityForResult call; its intent and options bundle carry the
   * tab's styling.
   */
  private fun launchTab() = shadowOf(start().get()).nextStartedActivityForResult.also {
    AuthActivityManager.isCustomTabsOpen = false
  }

  private fun logs(type: Int) = ShadowLog.getLogsForTag("[AUTH CONNECT]").filter { it.type == type }.map { it.msg }

  private fun setup(level: LogLevel, options: AuthConnectOptions = AuthConnectOptions()) =
    AuthConnect.setup(AuthConnectConfig(level, options))

  @Test
  fun opensTheSignInPage() {
    val tab = shadowOf(start().get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, tab.action)
    assertEquals(url, tab.data)
    assertTrue(AuthActivityManager.isCustomTabsOpen)
  }

  @Test
  fun stylesTheTabFromTheConfig() {
    val plain = launchTab().intent
    assertFalse(plain.hasExtra(EXTRA_TOOLBAR_COLOR))
    assertEquals(SHARE_STATE_OFF, plain.getIntExtra(EXTRA_SHARE_STATE, -1))
    // Before any setup, the tab gets no toolbar color, sharing is off and exactly one warning is
    // logged.
    assertEquals(1, logs(Log.WARN).size)

    val colors = listOf("#112233", "#445566", "#778899", "#AABBCC")
    // Positional arguments: four colors, then isAnimated, showDefaultShareMenuItem and
    // isIncognito, all true.
    setup(LogLevel.DEBUG, AuthConnectOptions(colors[0], colors[1], colors[2], colors[3], true, true, true))
    val styled = launchTab()
    val extras = listOf(EXTRA_TOOLBAR_COLOR, EXTRA_SECONDARY_TOOLBAR_COLOR, EXTRA_NAVIGATION_BAR_COLOR, EXTRA_NAVIGATION_BAR_DIVIDER_COLOR)
    // Each hex string must arrive as the Color int it parses to, in the same order as the extras.
    assertEquals(colors.map { Color.parseColor(it) }, extras.map { styled.intent.getIntExtra(it, 0) })
    assertTrue(styled.intent.getBooleanExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", false))
    assertEquals(SHARE_STATE_ON, styled.intent.getIntExtra(EXTRA_SHARE_STATE, -1))
    // isAnimated puts enter and exit animation resource ids into the launch options, which are
    // resolved back to entry names.
    val anims = listOf("animEnterRes", "animExitRes").map { styled.options.getInt("android:activity.$it") }
    assertEquals(listOf("slide_in_right", "slide_out_left"), anims.map { getApplication().resources.getResourceEntryName(it) })

    setup(LogLevel.DEBUG)
    // Default options turn sharing off again, so the share state follows each launch's config
    // rather than sticking.
    assertEquals(SHARE_STATE_OFF, launchTab().intent.getIntExtra(EXTRA_SHARE_STATE, -1))
  }

  @Test
  fun pinsABrowserOnlyWhenAnAntivirusIsTheDefault() {
    val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))
    val packageManager = shadowOf(getApplication().packageManager)
    fun add(name: String) = packageManager.addResolveInfoForIntent(view, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = name }
    })
    // With an antivirus listed first, the tab is pinned to Firefox. Once Chrome is added, Chrome
    // wins. After the antivirus is removed, no package is pinned.
    add("com.antivirus")
    add("org.mozilla.firefox")
    assertEquals("org.mozilla.firefox", launchTab().intent.`package`)
    add("com.android.chrome")
    assertEquals("com.android.chrome", launchTab().intent.`package`)
    packageManager.removeResolveInfosForIntent(view, "com.antivirus")
    assertNull(launchTab().intent.`package`)
  }

  @Test
  fun storesTheRedirectAndFinishes() {
    val controller = start()
    val redirect = Uri.parse("myapp://callback?code=abc123")
    // Delivering the redirect through onNewIntent stores it in authCode and finishes the activity.
    controller.newIntent(Intent(Intent.ACTION_VIEW, redirect))
    assertEquals(redirect, AuthConnect.authCode)
    assertTrue(controller.get().isFinishing)
    assertFalse(AuthActivityManager.isCustomTabsOpen)
  }

  @Test
  fun finishesWithoutACodeWhenTheTabIsClosed() {
    // Pausing for the tab and resuming without a redirect is treated as the user closing it.
    val activity = start().pause().resume().get()
    assertTrue(activity.isFinishing)
    assertEquals(url, shadowOf(activity).nextStartedActivity.data)
    // Only the initial launch was recorded; resuming did not reopen the tab.
    assertNull(shadowOf(activity).nextStartedActivity)
    assertNull(AuthConnect.authCode)
  }

  @Test
  fun logsAndFinishesWithoutAUrl() {
    // Even with no config, a missing url is logged as an error. ERROR level keeps the message and
    // NONE suppresses it.
    assertTrue(start(Intent()).get().isFinishing)
    assertEquals(listOf("invalid auth uri"), logs(Log.ERROR))
    ShadowLog.clear()
    setup(LogLevel.ERROR)
    start(Intent())
    assertEquals(listOf("invalid auth uri"), logs(Log.ERROR))
    ShadowLog.clear()
    setup(LogLevel.NONE)
    assertTrue(start(Intent()).get().isFinishing)
    assertEquals(emptyList<String>(), logs(Log.ERROR))
  }
}
