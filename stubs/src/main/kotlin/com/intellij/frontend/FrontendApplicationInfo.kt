// Stand-in for the host platform's kind of frontend process: this host is a remote client that the
// launcher starts as the controlling client (not a guest).
package com.intellij.frontend

sealed class FrontendType {
  class Remote(private val guest: Boolean) : FrontendType() {
    fun isGuest(): Boolean = guest
  }
}

object FrontendApplicationInfo {
  @JvmStatic
  fun getFrontendType(): FrontendType = FrontendType.Remote(guest = false)
}
