/*
 * Writes error messages to the Android log under one fixed tag. The enum's declaration order sets
 * severity, so every level except NONE lets errors through.
 */
package io.ionic.authconnect.android

import android.util.Log

enum class LogLevel { DEBUG, INFO, WARN, ERROR, NONE }

class Logger(private val level: LogLevel) {
  fun error(message: String) {
    if (level <= LogLevel.ERROR) Log.e("[AUTH CONNECT]", message)
  }
}
