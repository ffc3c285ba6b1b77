// Stand-in for the host platform's web browsers: the configured browsers (none here, so the system
// default is used) and the launcher, which, headless, records and prints each URL it opens.
package com.intellij.ide.browsers

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

class WebBrowser(val id: String, val name: String)

@Service
class WebBrowserManager {
  val browsers: List<WebBrowser> = emptyList()

  fun findBrowserById(id: String?): WebBrowser? = browsers.firstOrNull { it.id == id }

  companion object {
    @JvmStatic
    fun getInstance(): WebBrowserManager = service()
  }
}

@Service
class BrowserLauncher {
  /** The URLs opened so far, in order. */
  val opened: MutableList<String> = CopyOnWriteArrayList()

  fun browse(url: String, browser: WebBrowser?) {
    opened.add(url)
    println("Browser ${browser?.name ?: "(default)"} opens $url")
  }

  companion object {
    @JvmStatic
    fun getInstance(): BrowserLauncher = service()
  }
}
