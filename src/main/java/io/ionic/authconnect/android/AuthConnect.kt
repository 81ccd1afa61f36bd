/*
 * Holds process-wide sign-in state: the redirect Uri in authCode, plus the config and logger that
 * setup installs together. Reading config or logger before setup throws, because both are
 * lateinit, and isAuthInitialized checks this without throwing.
 */
package io.ionic.authconnect.android

import android.net.Uri

object AuthConnect {
  var authCode: Uri? = null
  lateinit var config: AuthConnectConfig
  lateinit var logger: Logger

  val isAuthInitialized: Boolean
    get() = ::config.isInitialized

  fun setup(config: AuthConnectConfig) {
    this.config = config
    logger = Logger(config.logLevel)
  }
}

class AuthConnectConfig(val logLevel: LogLevel, val options: AuthConnectOptions)

class AuthConnectOptions(
  val toolbarColor: String? = null,
  val secondaryToolbarColor: String? = null,
  val navigationBarColor: String? = null,
  val navigationBarDividerColor: String? = null,
  val isAnimated: Boolean = false,
  val showDefaultShareMenuItem: Boolean = false,
  val isIncognito: Boolean = false
)
