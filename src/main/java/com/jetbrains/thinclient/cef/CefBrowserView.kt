/*
 * Turns a backend browser view model into a Swing component. It looks up the frontend browser
 * registered under the model's id in FrontendCefHost and wraps that browser's component so data
 * lookups can find the browser. If the id is unknown it falls back to an empty panel, and if JCEF
 * is unsupported it shows a notice label.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.components.service
import com.intellij.ui.components.JBLabel
import com.intellij.ui.jcef.JBCefApp
import com.jetbrains.rd.ide.model.BeRdCefBrowser
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import javax.swing.JComponent
import javax.swing.JPanel

internal class CefBrowserView : ViewBinder<BeRdCefBrowser> {
  override fun bind(viewModel: BeRdCefBrowser, lifetime: Lifetime): JComponent {
    return if (JBCefApp.isSupported()) {
      val bid = viewModel.browserId
      val browser = service<FrontendCefHost>().getBrowser(bid)
      // An unknown id yields an empty panel instead of failing the bind.
      if (browser == null) {
        browserViewLog.warn("bid=$bid: no browser is registered")
        JPanel()
      } else {
        val component = browser.component
        // This is only logged; the component is wrapped regardless.
        if (component.parent != null) {
          browserViewLog.warn("bid=$bid: browser is already installed in component hierarchy")
        }
        browserViewLog.debug("bid=$bid: browser is registered, wrapping into component with frontend browser ui data provider")
        // Data requests for FRONTEND_JB_CEF_BROWSER made through this wrapper receive the frontend
        // browser itself.
        UiDataProvider.wrapComponent(component) { sink ->
          browserViewLog.debug("Push browser to UI data provider")
          sink[FRONTEND_JB_CEF_BROWSER] = browser
        }
      }
    } else {
      JBLabel(PlatformFrontendSplitBundle.message("jcef.not.available.label"))
    }
  }
}
