/*
 * Embeds a Swing component in the editor for each highlighter that carries block inlay info, and
 * disposes it again when the highlighter goes. After a bulk add, the listener takes the view of
 * the matching control in the block inlays model, bound to the highlighter's lifetime, and stores
 * the new inlay in the info. It also records the inlay's marker id in backendToFrontendInlayIdMap.
 * Before a bulk remove, it disposes the stored inlay and drops the map entry.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost

class FrontendBlockInlayModelAdapterListener(private val editor: EditorImpl, private val rdMarkupModel: RdMarkupModel) : FrontendMarkupAdapterListener {
  private fun addBlockInlay(blockInlayHighlighter: RangeHighlighterEx) {
    val blockInlayInfo = blockInlayHighlighter.blockInlayInfo
    if (blockInlayInfo == null) return
    val blockInlaysModel = rdMarkupModel.blockInlaysModel
    // A highlighter whose id has no component in the model gets no inlay here.
    if (!blockInlaysModel.blockInlayComponents.containsKey(blockInlayInfo.id)) return
    val highlighterStorage = FrontendMarkupHost.getMarkupContributor(editor)?.storage ?: return

    val blockInlayControl = blockInlaysModel.blockInlayComponents[blockInlayInfo.id] ?: return
    // Binding the view to the highlighter's lifetime ties its teardown to that highlighter.
    val lifetime = highlighterStorage.getLifetime(blockInlayHighlighter)
    val component = blockInlayControl.getView(lifetime)

    val blockInlay = EditorEmbeddedComponentManager.getInstance().addComponent(
      editor,
      component,
      EditorEmbeddedComponentManager.Properties(
        EditorEmbeddedComponentManager.ResizePolicy.none(),
        null,
        true,
        blockInlayInfo.showAbove,
        false,
        blockInlayInfo.fullWidth,
        blockInlayInfo.priority,
        blockInlayHighlighter.startOffset
      )
    )

    if (blockInlayInfo.focusOnShow) {
      // Focus the first child of the embedded view, or the view itself if it has none
      val innerComponent = component.components.firstOrNull() ?: component
      IdeFocusManager.getInstance(editor.project).requestFocus(innerComponent, false)
    }

    // Stored so removeBlockInlay can dispose this inlay later. Without it, removal returns early.
    blockInlayInfo.blockInlay = blockInlay

    // Maps the id from the info to the inlay's range marker id.
    backendToFrontendInlayIdMap[blockInlayInfo.id] = (blockInlay as RangeMarkerEx).id
  }

  private fun removeBlockInlay(blockInlayHighlighter: RangeHighlighterEx) {
    val id = blockInlayHighlighter.id
    val blockInlayInfo = blockInlayHighlighter.blockInlayInfo
    if (blockInlayInfo == null) return

    val blockInlay = blockInlayInfo.blockInlay
    if (blockInlay == null) return

    backendToFrontendInlayIdMap.remove(id)

    Disposer.dispose(blockInlay)
  }

  override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    getBlockInlays(highlighters).filter { it.blockInlayInfo != null }.forEach(this::addBlockInlay)
  }

  override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
    getBlockInlays(highlighters).forEach(this::removeBlockInlay)
  }
}
