// Stand-in for the host platform's product checks: the product is told by the platform prefix, the
// frontend's own ("JetBrainsClient") unless the system property "idea.platform.prefix" says another.
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "JetBrainsClient")

  @JvmStatic
  fun isJetBrainsClient(): Boolean = getPlatformPrefix() == "JetBrainsClient"

  @JvmStatic
  fun isRider(): Boolean = getPlatformPrefix() == "Rider"
}
