/*
 * Checks how widgets from the backend's StatusBarModel appear on the project's status bar. A
 * backend widget shows as "id: text" and follows text changes. Clicks on its label go to the
 * model's click signal with the click position, and the widget goes away when it is removed from
 * id2Widgets. A client StatusBarWidgetFactory with the same id takes that slot instead. Widgets
 * are compared by their describeWidgets text.
 */
package com.jetbrains.rdclient.status

import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.StatusBarModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import javax.swing.JLabel

class FrontendStatusBarModelListenerTest {
  private fun statusBar(project: Project) = WindowManager.getInstance().getStatusBar(project) as IdeStatusBarImpl

  /** The widgets on the bar but the client's own write-locks indicator. */
  private fun backendWidgets(project: Project) = statusBar(project).describeWidgets().filterNot { it.startsWith("ThinClientWriteLocks") }

  @Test
  fun `a backend widget shows on the project's status bar, follows its text, sends clicks and goes when removed`() {
    val client = TestClient()
    val project = client.project()
    client.onEdt { client.backend.services.widget("Encoding", "UTF-8") }
    // The project's session, and with it the status bar's model listener, may start just after the project opens.
    waitFor { backendWidgets(project).takeIf { it == listOf("Encoding: UTF-8") } }

    client.onEdt { client.backend.services.widget("Encoding", "ISO-8859-1") }
    // There is no waitFor here: the change must already be applied when the call on the UI thread
    // returns.
    assertEquals(listOf("Encoding: ISO-8859-1"), client.onEdt { backendWidgets(project) })

    // getValue throws if "Encoding" is missing, so this must be the model that the widget call
    // already filled.
    val model = client.backend.openSolutions.single().getOrCreateExtension(StatusBarModel::class, ::StatusBarModel)
    val presentation = (model.id2Widgets.getValue("Encoding") as PredefinedWidgetModel).presentation as TextWidgetPresentationModel
    val clicks = mutableListOf<MouseEventModel>()
    presentation.click.advise(Lifetime.Eternal) { clicks += it }
    val widget = client.onEdt { statusBar(project).getWidget("Encoding")!! }
    val label = client.onEdt { statusBar(project).getWidgetComponent("Encoding") as JLabel }
    // The event is a single button-1 click at x=3, y=4, and those coordinates must reach the
    // backend unchanged.
    widget.getPresentation()!!.getClickConsumer()!!.consume(MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 3, 4, 1, false, MouseEvent.BUTTON1))
    assertEquals(listOf(3 to 4), clicks.map { it.x to it.y })

    client.onEdt { model.id2Widgets.remove("Encoding") }
    assertNull(client.onEdt { statusBar(project).getWidget("Encoding") })
    client.stop()
  }

  @Test
  fun `the client's own widget of the same id wins over the backend's`() {
    val client = TestClient()
    // The factory is registered before the project opens, ahead of the status bar being built.
    ExtensionsArea.registerExtension(StatusBarWidgetFactory.EP_NAME.name) {
      object : StatusBarWidgetFactory {
        override fun getId() = "Encoding"
        override fun getDisplayName() = "Encoding"
        override fun createWidget(project: Project): StatusBarWidget = object : StatusBarWidget {
          override fun ID() = "Encoding"
        }
      }
    }
    val project = client.project()
    client.onEdt {
      client.backend.services.widget("Encoding", "UTF-8")
      client.backend.services.widget("Branch", "main")
    }
    waitFor { statusBar(project).getWidget("Branch") }
    // The client's Encoding widget has no text, hence "Encoding: ", while Branch, which no client
    // widget claims, shows the backend's text.
    assertEquals(listOf("Encoding: ", "Branch: main"), client.onEdt { backendWidgets(project) })
    client.stop()
  }
}
