/*
 * Converts a JCEF browser panel into a control for the remote UI model. A backend browser is bound
 * and wrapped directly. Any other browser gets a plain control whose html is filled with the page
 * source at creation and again after each load ends, while the lifetime lives.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.application.ModalityState
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.util.ModalityUiUtil
import com.jetbrains.ide.model.uiautomation.BeCefBrowserControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.BeRdCefBrowser
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.cef.BackendCefBrowser
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

class CefBrowserConverter: RdConverter<JBCefBrowser.MyPanel> {
  override fun convert(component: JBCefBrowser.MyPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val browser = component.jbCefBrowser
    val cefBrowser = browser.cefBrowser

    if (cefBrowser is BackendCefBrowser)
      return BeRdCefBrowser(cefBrowser.bindIfNeeded())

    // Otherwise expose the page HTML through a plain browser control.
    val control = BeCefBrowserControl()
    Handler(control, browser, lifetime)

    return control
  }

  private class Handler(val control: BeCefBrowserControl, val browser: JBCefBrowser, lifetime: Lifetime) {
    init {
      val listener = object : CefLoadHandlerAdapter() {
        override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
          // Refresh the page source once loading finishes.
          scheduleUpdate()
        }
      }

      val client = browser.jbCefClient

      // The handler is added only if the lifetime is still alive and is removed when it ends, so
      // an ended lifetime registers nothing.
      lifetime.bracketIfAlive(
        openAction = { client.addLoadHandler(listener, browser.cefBrowser) },
        closeAction = { client.removeLoadHandler(listener, browser.cefBrowser) }
      )

      // The first fetch covers a page that finished loading before the handler was attached.
      scheduleUpdate()
    }

    private fun scheduleUpdate() {
      // The source arrives in a callback, and the control is updated on the UI thread under
      // non-modal state.
      browser.cefBrowser.getSource { source ->
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.nonModal()) {
          control.html.set(source)
        }
      }
    }
  }
}
