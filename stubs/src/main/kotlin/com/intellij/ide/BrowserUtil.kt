// Stand-in for the host platform's shortcuts to open a URL in the default browser.
package com.intellij.ide

import com.intellij.ide.browsers.BrowserLauncher

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) = BrowserLauncher.getInstance().browse(url, null)

  @JvmStatic
  fun open(url: String) = browse(url)
}
