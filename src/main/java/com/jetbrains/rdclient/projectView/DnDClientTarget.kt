/*
 * Handles drops onto a project-view tree for source and target types chosen by subclasses. While
 * dragging, update finds the attached object and the closest tree row, and works out whether the
 * drop goes before, after or onto that row. It stores that order type in the event under
 * actionOrderTypeKey and highlights the spot. On release, drop reads the stored order type,
 * defaulting to None, and calls execute only when isApplicableFor agrees.
 */
package com.jetbrains.rdclient.projectView

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDNativeTarget
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import java.awt.Point
import java.awt.Rectangle
import javax.swing.tree.TreePath

abstract class DnDClientTarget<TSource, TTarget>(private val pane: AbstractProjectViewPane) : DnDNativeTarget{
  companion object {
    val actionOrderTypeKey : Key<RdDndOrderType> = Key("OrderType")
    /**
     * Height of the insertion line drawn for Before and After, scaled for the display.
     */
    val thickness = JBUI.scale(1)
  }
  protected abstract fun getSource(obj: Any): TSource?
  protected abstract fun getTarget(path: TreePath): TTarget?
  protected abstract fun getTargetOrderType(target: TTarget): RdDndTargetType
  protected open fun isApplicableFor(source: TSource, target: TTarget, orderType: RdDndOrderType, actionType: RdDndActionType): Boolean = true
  protected abstract fun execute(source: TSource, target: TTarget, orderType : RdDndOrderType, actionType: RdDndActionType)

  override fun drop(event: DnDEvent) {
    val source : TSource? = event.attachedObject?.let { getSource(it) }
    val target : TTarget? = getTargetPath(event)?.let { getTarget(it) }
    if (source == null || target == null) return

    val orderType = event.getUserData(actionOrderTypeKey) ?: RdDndOrderType.None
    // Any drag action other than copy, move or link cancels the drop.
    val actionType = event.toActionType() ?: return

    if (!isApplicableFor(source, target, orderType, actionType)) return

    execute(source, target, orderType, actionType)
  }

  private fun DnDEvent.toActionType(): RdDndActionType? = action?.let {
    when(it) {
      DnDAction.COPY -> RdDndActionType.Copy
      DnDAction.MOVE -> RdDndActionType.Move
      DnDAction.LINK -> RdDndActionType.Link
      else -> null
    }
  }

  override fun update(event: DnDEvent): Boolean {
    // Starts as not droppable with no stored order type, so every early return below leaves the
    // event in that state.
    event.setDropPossible(false, "")

    val prevActionOrderType = event.getUserData(actionOrderTypeKey)
    event.putUserData(actionOrderTypeKey, null)

    val source : TSource = getSource(event.attachedObject) ?: return false
    val target : TTarget = getTargetPath(event)?.let { getTarget(it) } ?: return false

    val actionType = event.toActionType() ?: return false

    val path = getTargetPath(event)!!
    val pathBounds = pane.tree.getPathBounds(path) ?: return false

    // Rejects points below the closest row, such as past the tree's last row, where
    // getClosestPathForLocation still returns that row.
    if (pathBounds.y + pathBounds.height < event.point.y) return false

    val isTargetExpanded = pane.tree.isExpanded(path)

    val point = event.point as Point
    val orderType = getOrderType(target, isTargetExpanded, pathBounds, point)
    event.putUserData(actionOrderTypeKey, orderType)

    if (!isApplicableFor(source, target, orderType, actionType)) return false

    val g = when (orderType) {
      RdDndOrderType.None -> pathBounds
      RdDndOrderType.Before -> Rectangle(pathBounds).also {
        it.height = thickness
      }
      RdDndOrderType.After -> Rectangle(pathBounds).also {
        it.y += it.height
        it.height = thickness
      }
    }

    // The old highlighter is hidden only when the order type changes, for example from Before to
    // None.
    if (prevActionOrderType != orderType) {
      event.hideHighlighter()
    }
    // 1 is the rectangle highlighting type
    event.setHighlighting(RelativeRectangle(pane.tree, g), 1)
    event.setDropPossible(true, "")

    return true
  }

  private fun getTargetPath(event: DnDEvent): TreePath? =
    event.point.let { pane.tree.getClosestPathForLocation(it.x, it.y) }

  private fun getOrderType(
    target: TTarget,
    isTargetExpanded: Boolean,
    originalRect: Rectangle,
    point: Point
  ): RdDndOrderType {
    val orderType = getTargetOrderType(target)
    if (orderType == RdDndTargetType.Default) return RdDndOrderType.None

    val delta = point.y - originalRect.y
    if (orderType == RdDndTargetType.BeforeAfter) {
      // For a 20-pixel row, delta 9 gives Before and delta 10 gives After.
      return if (delta < originalRect.height / 2) RdDndOrderType.Before else RdDndOrderType.After
    }

    // For a collapsed 30-pixel row, partDelta is 10: delta under 10 is Before, over 20 is After,
    // and 10 to 20 is None, meaning onto the row. Expanded rows split in half and never give
    // After.
    val partDelta = originalRect.height / when {
      isTargetExpanded -> 2
      else -> 3
    }
    if (delta < partDelta) return RdDndOrderType.Before
    if (delta > partDelta * 2 && !isTargetExpanded) return RdDndOrderType.After
    return RdDndOrderType.None
  }
}
