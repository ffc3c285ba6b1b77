// Stand-in for the host platform's splash screen: headless, only whether it is showing.
package com.intellij.platform.ide.bootstrap

object Splash {
  @Volatile
  var isShowing: Boolean = false
}

fun hideSplash() {
  Splash.isShowing = false
}
