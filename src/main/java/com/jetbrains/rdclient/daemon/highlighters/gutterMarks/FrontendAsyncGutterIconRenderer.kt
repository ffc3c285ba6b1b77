/*
 * Gutter icon renderer whose left, middle and right click actions and popup menu are BackendAction
 * or BackendActionGroup objects, not the base class's local click handler. Each action's id is
 * built from the action kind and the mark id. Each action's template presentation is copied from
 * the matching presentation in the mark info, and no action is returned when that presentation is
 * absent. Drag-and-drop is offered only when the info allows it, and copy and remove are both
 * fired on the drag-and-drop model, keyed by the mark id.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.markup.GutterDraggableObject
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.actions.GutterActionKind
import com.jetbrains.rd.actions.makeGutterIconRendererActionId
import com.jetbrains.rd.ide.model.DndCopyArgs
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rdclient.actions.base.BackendAction
import com.jetbrains.rdclient.actions.base.BackendActionGroup
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider

class FrontendAsyncGutterIconRenderer(
  highlighter: RangeHighlighter,
  info: GutterMarkInfo,
  gutterMarkActionModel: GutterMarkActionModel,
  gutterMarkHoverModel: GutterMarkHoverModel,
  tooltipProvider: FrontendTooltipProvider,
  dndModel: GutterMarkDnDModel
) : FrontendGutterIconRenderer(highlighter, info, gutterMarkActionModel, gutterMarkHoverModel, tooltipProvider, dndModel) {
  override fun getPopupMenuActions(): ActionGroup? {
    val popupGroup = info.popupGroup ?: return null

    val rendererActionsGroup = BackendActionGroup(
      makeGutterIconRendererActionId(GutterActionKind.POPUP_GROUP, info.id), null
    )

    // Copies the popup presentation into the group's template, so the menu entry shows what the
    // mark info describes while the group carries only its derived id.
    rendererActionsGroup.templatePresentation.copyFrom(popupGroup, null, true)

    return rendererActionsGroup
  }

  override fun getClickAction(): AnAction? {
    return clickAction(GutterActionKind.LEFT_CLICK, info.leftAction)
  }

  override fun getMiddleButtonClickAction(): AnAction? {
    return clickAction(GutterActionKind.MIDDLE_CLICK, info.middleAction)
  }

  override fun getRightButtonClickAction(): AnAction? {
    return clickAction(GutterActionKind.RIGHT_CLICK, info.rightAction)
  }

  private fun clickAction(actionKind: GutterActionKind, clickPresentation: Presentation?): AnAction? {
    if (clickPresentation == null) return null

    // A presentation flagged as a popup group produces a group, so the click opens a submenu.
    // Otherwise a plain action is made. Both use the same id scheme, e.g. LEFT_CLICK plus the mark
    // id.
    val clickAction = if (clickPresentation.isPopupGroup) {
      BackendActionGroup(makeGutterIconRendererActionId(actionKind, info.id), null)
    }
    else {
      BackendAction(makeGutterIconRendererActionId(actionKind, info.id))
    }

    clickAction.templatePresentation.copyFrom(clickPresentation, null, true)

    return clickAction
  }

  override fun getDraggableObject(): GutterDraggableObject? {
    if (!info.supportsDnD) return null

    return object : GutterDraggableObject {
      override fun copy(line: Int, file: VirtualFile, actionId: Int): Boolean {
        // A file that is not a protocol file sends a null file id, but the copy is still
        // announced.
        val virtualFile = file as? IProtocolVirtualFile
        dndModel.copy.fire(DndCopyArgs(info.id, line, virtualFile?.fileId, actionId))

        // The copy is only announced through the model, and false is returned in every case.
        return false
      }

      override fun remove() {
        dndModel.remove.fire(info.id)
      }
    }
  }
}
