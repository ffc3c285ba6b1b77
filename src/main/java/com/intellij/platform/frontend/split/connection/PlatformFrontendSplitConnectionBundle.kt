/*
 * Looks up the connection's user-visible messages in the BUNDLE resource and fills each key's
 * placeholders with the given params.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls

/**
 * Resource bundle path for the messages of the connection.
 */
private val BUNDLE: @NonNls String = "messages.PlatformFrontendSplitConnectionBundle"

object PlatformFrontendSplitConnectionBundle : DynamicBundle(PlatformFrontendSplitConnectionBundle::class.java, BUNDLE) {
  /**
   * JvmStatic lets Java code call message directly on the class, without going through INSTANCE.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
