/*
 * Checks how a lens sent by the backend shows in a frontend editor. The backend's markup console
 * adds the lens. The test then finds its provider in the project's CodeVisionHost, clicks it, and
 * checks what the backend receives. The second test turns the provider, and then all code vision,
 * off in the host's settings. After each change it fires an invalidation and waits for the shown
 * lenses to match. Each client is stopped in a finally block.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.codeInsight.codeVision.LensInvalidateSignal
import com.intellij.codeInsight.codeVision.getCodeVisionEntryOrThrow
import com.intellij.codeInsight.codeVision.getLensContextIfCreated
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.BackendMarkup

/** H19: a lens of the backend shows in the editor at its offset, under the backend's provider, whose clicks reach the backend. */
class FrontendCodeVisionHandlerTest {
  /**
   * Each shown lens is formatted as "offset text". The list is empty while the editor has no lens
   * context yet.
   */
  private fun shown(editor: Editor): List<String> = editor.getLensContextIfCreated()?.shownLenses.orEmpty()
    .map { "${it.startOffset} ${(it.getCodeVisionEntryOrThrow() as TextCodeVisionEntry).text}" }

  @Test
  fun `a backend lens shows at its offset, a click on it reaches the backend, and it goes when removed`() {
    val client = editorsClient()
    try {
      val editor = client.openEditor("a.kt", "class A {\n    fun f() = 1\n}\n")
      // Offset 14 is where "fun" begins: "class A {\n" has ten characters and four spaces follow.
      client.markupConsole("backend lens a.kt 14 3 usages")
      // The takeIf turns a non-matching list into null, so waitFor keeps polling until exactly
      // this one lens shows.
      waitFor { shown(editor).takeIf { it == listOf("14 3 usages") } }

      // The host's provider of these lenses is the one the backend lists.
      val project = client.project()
      val host = client.onEdt { project.service<CodeVisionHost>() }
      // Exactly one provider of the host must carry the backend's lens provider id. single fails
      // if there are none or more than one.
      val provider = client.onEdt { host.providers.single { it.id == BackendMarkup.LENS_PROVIDER } }
      assertEquals("Backend lenses", provider.name)
      client.onEdt {
        val lens = editor.getLensContextIfCreated()!!.shownLenses.single()
        // The click passes the lens's own range and entry, just as a click in the editor would.
        provider.handleClick(editor, TextRange(lens.startOffset, lens.endOffset), lens.getCodeVisionEntryOrThrow())
      }
      // The backend's last received message reports a click at 14..14, with both ends taken from
      // the lens's offsets.
      assertEquals("lens click 14..14", client.backend.markup.received.last())

      client.markupConsole("backend remove a.kt 1")
      // isEmpty().takeIf { it } is null until the list empties, so the wait ends only once the
      // lens is gone.
      waitFor { shown(editor).isEmpty().takeIf { it } }
    }
    finally {
      client.stop()
    }
  }

  @Test
  fun `lenses of a provider turned off, or all with code vision off, are not shown`() {
    val client = editorsClient()
    try {
      val editor = client.openEditor("a.kt", "class A {\n    fun f() = 1\n}\n")
      client.markupConsole("backend lens a.kt 14 3 usages")
      waitFor { shown(editor).takeIf { it.isNotEmpty() } }
      val project = client.project()
      val host = client.onEdt { project.service<CodeVisionHost>() }
      // An invalidation of all providers in all editors lays the lenses out again.
      val again = { client.onEdt { host.invalidateProviderSignal.fire(LensInvalidateSignal(null)) } }

      // Adding the backend provider's id to the disabled set hides only that provider's lenses.
      client.onEdt { host.lifeSettingModel.disabledCodeVisionProviderIds.add(BackendMarkup.LENS_PROVIDER) }
      again()
      waitFor { shown(editor).isEmpty().takeIf { it } }
      // Clearing the set and invalidating brings the same lens back at 14.
      client.onEdt { host.lifeSettingModel.disabledCodeVisionProviderIds.clear() }
      again()
      waitFor { shown(editor).takeIf { it == listOf("14 3 usages") } }

      // Turning code vision off as a whole hides the lens, even though its provider is no longer
      // disabled.
      client.onEdt { host.lifeSettingModel.isEnabled.set(false) }
      again()
      waitFor { shown(editor).isEmpty().takeIf { it } }
    }
    finally {
      client.stop()
    }
  }
}
