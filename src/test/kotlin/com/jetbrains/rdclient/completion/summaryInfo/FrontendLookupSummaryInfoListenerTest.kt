/*
 * Checks where the backend's lookup summary appears on screen. After completion items and a
 * summary are sent, the test finds the showing popup whose focus component is the lookup's list.
 * It checks that the popup lies to the right of the list and reads the titles of its items. The
 * display tag marks it as a test that needs windows actually showing.
 */
package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import standin.ConsoleCompletion
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JList
import javax.swing.JTextPane

/** A16: the backend's summary of its lookup opens in a popup beside the lookup's list on screen. */
@Tag("display")
class FrontendLookupSummaryInfoListenerTest {
  @Test
  fun `a lookup with a summary opens the summary popup beside it`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "fo")
    val console = ConsoleCompletion(client.backend)
    console.command("backend complete foo,forEach")
    // The summary is sent as title|text pairs, here two entries titled T1 and T2.
    console.command("backend summary T1|text one|T2|text two")
    val lookup = client.onEdt { LookupManager.getActiveLookup(editor) as LookupImpl }
    // Every showing window is checked for a popup. The one wanted is the popup whose preferred
    // focus component is the lookup's own component.
    val popup = waitFor {
      Window.getWindows().filter { it.isShowing }.mapNotNull { PopupUtil.getPopupFor(it) as? AbstractPopup }
        .firstOrNull { it.preferredFocusComponent === lookup.component }
    }
    client.onEdt {
      assertTrue(lookup.component.isShowing && popup.content.isShowing)
      // The lookup's right edge is its screen x plus its width. The popup's content must start at
      // or beyond that x.
      val lookupRight = lookup.component.locationOnScreen.x + lookup.component.width
      assertTrue(popup.content.locationOnScreen.x >= lookupRight, "popup at ${popup.content.locationOnScreen}, lookup's right edge at $lookupRight")
      val list = descendants(popup.content).filterIsInstance<JList<*>>().single()
      // Each list element is a SummaryInfoViewItem. The first text pane in its component holds the
      // title, which is read in full and trimmed.
      val titles = (0 until list.model.size).map { index ->
        descendants((list.model.getElementAt(index) as SummaryInfoViewItem).component).filterIsInstance<JTextPane>().first().let { it.document.getText(0, it.document.length).trim() }
      }
      assertEquals(listOf("T1", "T2"), titles)
    }
    client.stop()
  }

  /**
   * The component itself comes first, then all its descendants, depth first. Components that are
   * not containers add nothing more.
   */
  private fun descendants(component: Component): List<Component> =
    listOf(component) + ((component as? Container)?.components?.flatMap(::descendants) ?: emptyList())
}
