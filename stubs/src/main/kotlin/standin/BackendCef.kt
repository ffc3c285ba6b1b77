// Stand-in for the backend's browsers: host code that shows a web page, converted for the controller by the registered converter.
package standin

import com.intellij.idea.AppMode
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefClient
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.cef.BackendCefBrowser
import com.jetbrains.rdserver.cef.BackendCefClient
import com.jetbrains.rdserver.cef.BackendCefMessageRouter
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.awt.Component
import java.lang.reflect.ParameterizedType

class BackendCef(private val lifetime: Lifetime) {
  /**
   * Opens a browser of the host's UI on the URL, its page's queries answered by the handler when one
   * is given (through the query function "cefQuery"), and shows it to the controller. The browser
   * lasts as long as the lifetime given. Answers the browser and the control the controller shows.
   */
  fun openBrowser(url: String, browserLifetime: Lifetime = lifetime.createNested(), queryHandler: CefMessageRouterHandler? = null): Pair<JBCefBrowser, BeControl> =
    AppMode.runAsRemoteDevHost {
      val client = BackendCefClient()
      queryHandler?.let {
        client.addMessageRouter(BackendCefMessageRouter(CefMessageRouter.CefMessageRouterConfig("cefQuery", "cefQueryCancel")).apply { addHandler(it, true) })
      }
      val browser = JBCefBrowser(JBCefClient(client), BackendCefBrowser(client, url, browserLifetime, createImmediately = true))
      browser to convert(browser.component, browserLifetime)
    }

  /** The control the converter registered for the component's class makes of it. */
  @Suppress("UNCHECKED_CAST")
  private fun convert(component: Component, lifetime: Lifetime): BeControl {
    val converter = RdConverter.EP_NAME.extensionList.first { converter ->
      converter.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
        .any { it.rawType == RdConverter::class.java && (it.actualTypeArguments[0] as Class<*>).isInstance(component) }
    } as RdConverter<Component>
    return converter.convert(component, TrackOptions(), lifetime)
  }
}
