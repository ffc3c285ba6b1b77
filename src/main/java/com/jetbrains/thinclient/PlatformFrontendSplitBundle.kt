/*
 * Loads localized frontend messages from the PlatformFrontendSplitBundle resource bundle,
 * formatting each key with the given parameters.
 */
package com.jetbrains.thinclient

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls

private val BUNDLE: @NonNls String = "messages.PlatformFrontendSplitBundle"

object PlatformFrontendSplitBundle : DynamicBundle(PlatformFrontendSplitBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
