/*
 * Looks up the unattended host's texts by key in a resource bundle, filling in the given
 * parameters.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls

private const val BUNDLE: @NonNls String = "messages.CodeWithMeUnattendedHostBundle"

/**
 * Messages of the unattended host.
 */
object CodeWithMeUnattendedHostBundle : DynamicBundle(CodeWithMeUnattendedHostBundle::class.java, BUNDLE) {
  /**
   * Lets Java code call message directly on the object, without going through INSTANCE.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
