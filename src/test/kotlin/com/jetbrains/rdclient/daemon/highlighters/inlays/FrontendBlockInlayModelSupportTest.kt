/*
 * Tests a block inlay that the backend builds from a component it puts into the editors'
 * block-inlay component maps. The test stores a label under the highlighter's id, sends the block
 * inlay model at the start of the second line, and waits for the editor's block inlay. It then
 * checks the inlay's placement, offset and embedded label text. Finally it removes the inlay from
 * the backend and waits for it to become invalid.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ide.model.BlockInlayComponentsModel
import com.jetbrains.rd.ide.model.BlockInlayHighlighterModel
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JLabel

/** H14: a block inlay of the backend embeds the backend's component above its line, and goes when removed. */
class FrontendBlockInlayModelSupportTest {
  @Test
  fun `a block inlay shows the backend's component above its line`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "fun f() {}\nfun g() {}\n")
    // Offset 11 is the start of the second line, since "fun f() {}\n" is 11 characters long.
    client.backendAdds("a.kt", 11) { id, version, properties ->
      // The backend first puts its component in the editor's block inlay components, under the highlighter's id.
      client.backend.markup.markupsOf("a.kt", ofEditors = true).forEach { markup ->
        markup.model.extensions.filterIsInstance<BlockInlayComponentsModel>().single().blockInlayComponents[id] = BeLabel(true).apply { text.set("Review: ok") }
      }
      // An empty range, 11..11, as block inlays sit at a single offset.
      BlockInlayHighlighterModel(true, false, 0, false, LAYER, false, version, false, false, false, null, null, id, properties, 11, 11)
    }
    // Waits until exactly one block element exists anywhere in the document.
    val inlay: Inlay<*> = waitFor { editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength).singleOrNull() }
    assertEquals(Inlay.Placement.ABOVE_LINE, inlay.placement)
    assertEquals(11, inlay.offset)
    // The renderer embeds the backend's label as a Swing JLabel that keeps its text.
    assertEquals("Review: ok", ((inlay.renderer as EditorEmbeddedComponentManager.ComponentRenderer).component as JLabel).text)

    client.markupConsole("backend remove a.kt 1")
    // Removal is expected to invalidate the same inlay object; waitFor retries until isValid turns
    // false.
    assertEquals(false, waitFor { inlay.isValid.takeIf { !it } })
    client.stop()
  }
}
