/*
 * Builds a frontend JCEF browser driven by a protocol model. The model supplies the initial URL,
 * background colour, commands, message routers and creation flag. The browser's request, load and
 * router handlers report back through that same model. Subscriptions, routers and the browser are
 * tied to the given lifetime, whose end disposes them, and a mouse listener replaces the
 * right-click menu with a registered action group.
 */
package com.jetbrains.thinclient.cef

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.menu.isJcefContextMenuActionGroupRegistered
import com.intellij.util.ui.StartupUiUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefExecuteJavaScriptCommand
import com.jetbrains.rd.ide.model.RdCefLoadUrlCommand
import com.jetbrains.rd.ide.model.RdCefReloadCommand
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.awt.AWTEvent
import java.awt.event.MouseEvent
import org.cef.browser.CefMessageRouter

/**
 * Construction reads the model's current URL, so the url property must already hold a value or the
 * constructor throws.
 */
internal class FrontendCefBrowser(model: RdCefBrowser, browserId: Int, lifetime: Lifetime)
  : JBCefBrowser(model.getUrlAndLog("Create browser")) {
  /**
   * One scheduler thread is shared by the request handler and every message router handler, and it
   * is bound to the browser's lifetime.
   */
  private val callbackScheduler = SingleThreadScheduler(lifetime, "RD JCEF callback scheduler")

  init {
    model.backgroundColor.advise(lifetime) {
      component.background = it.toColor()
    }

    jbCefClient.addRequestHandler(FrontendCefRequestHandler(model, browserId, callbackScheduler), cefBrowser)
    jbCefClient.addLoadHandler(FrontendCefLoadHandler(model, browserId), cefBrowser)

    // Load-URL commands carry no URL of their own, so the model's url property is read again and
    // must be set before the command fires.
    model.command.advise(lifetime) { command ->
      when (command) {
        is RdCefLoadUrlCommand -> {
          loadURL(model.getUrlAndLog("Load URL"))
        }
        is RdCefReloadCommand -> {
          frontendCefBrowserLog.debug("Reload")
          cefBrowser.reload()
        }
        is RdCefExecuteJavaScriptCommand -> {
          frontendCefBrowserLog.debug { "Execute JavaScript command: $command" }
          cefBrowser.executeJavaScript(command.code, command.url, command.line)
        }
      }
    }

    // Routers are read once, here, so only those present at construction are installed; each uses
    // its model's query and cancel function names.
    for (routerModel in model.messageRouters) {
      val config = CefMessageRouter.CefMessageRouterConfig(routerModel.queryFunction, routerModel.cancelFunction)
      val router = JBCefApp.getInstance().createMessageRouter(config)
      val handler = FrontendCefMessageRouterHandler(browserId, routerModel.id, model, callbackScheduler)
      router.addHandler(handler, true)
      jbCefClient.cefClient.addMessageRouter(router)
      lifetime.onTermination {
        jbCefClient.cefClient.removeMessageRouter(router)
        router.dispose()
      }
    }

    if (model.createImmediately) {
      frontendCefBrowserLog.debug("Create immediately")
      createImmediately()
    }

    // This browser is the listener's parent disposable, so disposing the browser at lifetime end
    // also removes the listener.
    StartupUiUtil.addAwtListener(
      AWTEvent.MOUSE_EVENT_MASK,
      this
    ) { event ->
      /*
        Override the default JCEF context menu.
      */
      if (!isJcefContextMenuActionGroupRegistered()) return@addAwtListener
      frontendCefBrowserLog.debug("About to show overridden context menu for frontend JCEF browser")
      // Only a right-button press on a showing component inside this browser's component
      // qualifies; for example, a left click or a press on an unrelated panel falls through.
      if (event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED && event.button == MouseEvent.BUTTON3 && UIUtil.isDescendingFrom(event.component, component) && event.component.isShowing && component.isShowing) {
        val point = event.locationOnScreen
        // The press must also land inside the browser component's own screen bounds, not merely
        // come from one of its descendants.
        if (component.containsScreenLocation(point)) {
          frontendCefBrowserLog.debug("Passed checks before showing overridden context menu for frontend JCEF browser")
          // The menu's data context inherits from the clicked component, so data providers above
          // it, such as the wrapper CefBrowserView installs, are visible to menu actions.
          val dataContext = SimpleDataContext.builder()
            .setParent(DataManager.getInstance().getDataContext(event.component))
            .build()
          val group = ActionUtil.getActionGroup("Jcef.ContextMenuGroup")
          if (group == null) {
            frontendCefBrowserLog.warn("Failed to obtain Jcef.ContextMenuGroup action group")
            return@addAwtListener
          }
          val popup = JBPopupFactory.getInstance().createActionGroupPopup(
            null,
            group,
            dataContext,
            JBPopupFactory.ActionSelectionAid.MNEMONICS,
            true
          )
          popup.showInScreenCoordinates(event.component, event.locationOnScreen)
        }
      }
    }

    // Disposing the browser here releases the JCEF resources and the AWT listener registered with
    // it as parent.
    lifetime.onTermination { Disposer.dispose(this@FrontendCefBrowser) }
  }
}
