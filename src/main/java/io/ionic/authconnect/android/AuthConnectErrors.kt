/*
 * Sealed exception hierarchy whose subclasses, such as ConfigError, hand their message straight to
 * Exception.
 */
package io.ionic.authconnect.android

sealed class AuthConnectErrors(message: String) : Exception(message) {
  class ConfigError(message: String) : AuthConnectErrors(message)
}
