/*
 * Opens an authorization URL in a Custom Tab and hands the redirect back to AuthConnect. onResume
 * launches the tab from the "url" extra and sets the shared isCustomTabsOpen flag first, so the
 * next resume closes the activity. A redirect delivered to onNewIntent stores its data in
 * AuthConnect.authCode and finishes. Styling, share and incognito options are read from
 * AuthConnect.config only when it is initialized. If the default browser is a listed antivirus
 * package, the tab is pinned to another installed browser.
 */
package io.ionic.authconnect.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

class AuthActivityManager : Activity() {

  companion object {
    /**
     * Companion-level and volatile, so it is shared by every instance of this activity; set just
     * before launch and cleared in onNewIntent or onResume.
     */
    @Volatile
    var isCustomTabsOpen: Boolean = false
  }

  private val ANTIVIRUS_PACKAGES = listOf(
    "com.avast.android.mobilesecurity",
    "com.antivirus",
    "com.symantec.mobilesecurity",
    "com.kms.free",
    "com.bitdefender.antivirus",
    "com.mcafee.android.antivirus",
    "com.trendmicro.tmmspersonal",
    "com.qihoo.security",
    "com.lookout",
    "com.mi.globalbrowser"
  )

  private val CHROME_PACKAGE_NAME = "com.android.chrome"

  private fun isAntivirusDefaultBrowser(): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))
    val resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    // The first activity resolved for a web intent counts as the default; with no match this is
    // null and contains(null) returns false.
    val defaultBrowser = resolveInfo.firstOrNull()?.activityInfo?.packageName
    return ANTIVIRUS_PACKAGES.contains(defaultBrowser)
  }

  private fun isPackageInstalled(packageName: String): Boolean {
    return try {
      // getPackageInfo throws NameNotFoundException for a package that is not installed, which
      // becomes false.
      packageManager.getPackageInfo(packageName, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

  // Prefers Chrome, otherwise the first browser that is not a known antivirus package
  private fun getBestAvailableBrowserPackage(): String? {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))

    // From Android M, every web handler is queried with MATCH_ALL; older versions instead probe a
    // fixed list in order.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val availableBrowsers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)

      val matchingChrome = availableBrowsers.firstOrNull { it.activityInfo.packageName == CHROME_PACKAGE_NAME }

      // Skips listed antivirus packages, so a list holding only antivirus entries leaves this
      // null.
      val preferredBrowser = availableBrowsers.firstOrNull { !ANTIVIRUS_PACKAGES.contains(it.activityInfo.packageName) }

      // Checked before preferredBrowser, so Chrome wins even when another browser is listed ahead
      // of it.
      matchingChrome?.activityInfo?.packageName?.let { return it }

      if (preferredBrowser != null) {
        return preferredBrowser.activityInfo?.packageName
      }
    } else {
      val fallbackBrowsers = listOf(
        CHROME_PACKAGE_NAME,
        "org.mozilla.firefox",
        "com.opera.browser",
        "com.microsoft.emmx",
        "com.duckduckgo.mobile.android",
        "com.brave.browser",
        "com.sec.android.app.sbrowser",
        "com.UCMobile.intl",
        "com.huawei.browser",
        "com.heytap.browser",
        "com.vivo.browser",
        "com.oneplus.browser"
      )

      return fallbackBrowsers.firstOrNull { isPackageInstalled(it) }
    }

    // Reached on M+ when no candidate qualifies; the caller then leaves the intent unpinned.
    return null
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    isCustomTabsOpen = false
    // Stores the redirect data as-is, which may be null.
    AuthConnect.authCode = intent?.data
    finish()
  }

  override fun onResume() {
    super.onResume()
    // A true flag on resume means the tab was launched and the user returned without a redirect,
    // so the activity just closes.
    if (isCustomTabsOpen) {
      isCustomTabsOpen = false
      finish()
    } else {
      try {
        launchCustomTabs()
      } catch (error: AuthConnectErrors) {
        // Uses the configured logger when one exists, otherwise a fresh DEBUG-level Logger.
        if (AuthConnect.isAuthInitialized) {
          AuthConnect.logger.error(error.message ?: "Failed to launch custom tabs intent")
        } else {
          Logger(LogLevel.DEBUG).error(error.message ?: "Failed to launch custom tabs intent")
        }
        finish()
      }
    }
  }

  @Throws(AuthConnectErrors.ConfigError::class)
  private fun launchCustomTabs() {
    // From Tiramisu the typed getParcelableExtra is used; a missing "url" throws ConfigError,
    // which onResume logs before finishing.
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra("url", Uri::class.java) ?: throw AuthConnectErrors.ConfigError("invalid auth uri")
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra<Uri>("url") ?: throw AuthConnectErrors.ConfigError("invalid auth uri")
    }

    val builder = CustomTabsIntent.Builder()

    if (AuthConnect.isAuthInitialized) {
      val colorsBuilder = CustomTabColorSchemeParams.Builder()
      // Each colour option is a string parsed by Color.parseColor, for example "#FF0000"; null
      // options are left unset.
      AuthConnect.config.options.toolbarColor?.let { colorsBuilder.setToolbarColor(Color.parseColor(it)) }
      AuthConnect.config.options.secondaryToolbarColor?.let { colorsBuilder.setSecondaryToolbarColor(Color.parseColor(it)) }
      AuthConnect.config.options.navigationBarColor?.let { colorsBuilder.setNavigationBarColor(Color.parseColor(it)) }
      AuthConnect.config.options.navigationBarDividerColor?.let { colorsBuilder.setNavigationBarDividerColor(Color.parseColor(it)) }
      builder.setDefaultColorSchemeParams(colorsBuilder.build())
    } else {
      Log.w("[AUTH CONNECT]", "AuthConnect config is not initialized while launching custom tabs")
    }

    if (AuthConnect.isAuthInitialized && AuthConnect.config.options.isAnimated) {
      builder.setStartAnimations(
        this,
        R.anim.slide_in_right,
        R.anim.slide_out_left,
      )
      builder.setExitAnimations(
        this,
        android.R.anim.slide_in_left,
        android.R.anim.slide_out_right
      )
    }
    if (AuthConnect.isAuthInitialized && AuthConnect.config.options.showDefaultShareMenuItem) {
      builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
    } else {
      builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
    }

    val customTabsIntent = builder.build()

    if (AuthConnect.isAuthInitialized && AuthConnect.config.options.isIncognito) {
      customTabsIntent.intent.putExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", true)
    }

    // The tab is only pinned to a package when the default is an antivirus app; otherwise null
    // lets the system choose.
    val preferredPackage = if (isAntivirusDefaultBrowser()) {
      getBestAvailableBrowserPackage()
    } else {
      null
    }

    preferredPackage?.let { customTabsIntent.intent.setPackage(it) }
    // Set before launchUrl so the resume after the tab closes finishes this activity.
    isCustomTabsOpen = true
    customTabsIntent.launchUrl(this, uri)
  }
}
