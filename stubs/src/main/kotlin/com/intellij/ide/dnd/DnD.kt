// Stand-in for the host platform's drag and drop: the sources and targets registered on components
// (until their disposable is disposed), and the event a drag carries to them. Headless, no drag
// starts by itself: code hands events to the registered sources and targets.
package com.intellij.ide.dnd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.ui.awt.RelativeRectangle
import java.awt.Image
import java.awt.Point
import java.awt.datatransfer.Transferable
import java.awt.dnd.DragSourceDropEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

enum class DnDAction { COPY, MOVE, LINK }

class DnDDragStartBean(val attachedObject: Any)

interface DnDSource {
  fun canStartDragging(action: DnDAction?, dragOrigin: Point): Boolean
  fun startDragging(action: DnDAction?, dragOrigin: Point): DnDDragStartBean?
  fun createDraggedImage(action: DnDAction?, dragOrigin: Point?, bean: DnDDragStartBean): Pair<Image, Point>? = null
  fun dragDropEnd(dragEvent: DnDEvent?, dropEvent: DragSourceDropEvent?) {}
  fun dropActionChanged(gestureModifiers: Int) {}
}

interface DnDTarget {
  /** Answers whether a drop is possible at the event's point; marks the event so. */
  fun update(event: DnDEvent): Boolean
  fun drop(event: DnDEvent)
}

/** A target that also takes drags from outside the application. */
interface DnDNativeTarget : DnDTarget {
  /** A drag from outside: what it carries. */
  class EventInfo(val transferable: Transferable)
}

/** A drag of the object, with the action, at a point of the target's component. */
class DnDEvent(val action: DnDAction?, val attachedObject: Any, val point: Point) : UserDataHolderBase() {
  var isDropPossible: Boolean = false
    private set
  var highlighting: RelativeRectangle? = null
    private set

  fun setDropPossible(possible: Boolean, expectedResult: String?) {
    isDropPossible = possible
  }

  /**
   * The type is ignored here; the platform draws a different kind of highlighter for each type.
   */
  fun setHighlighting(rectangle: RelativeRectangle, type: Int) {
    highlighting = rectangle
  }

  fun hideHighlighter() {
    highlighting = null
  }
}

class DnDManager private constructor() {
  private val sources = ConcurrentHashMap<JComponent, DnDSource>()
  private val targets = ConcurrentHashMap<JComponent, DnDTarget>()

  fun registerSource(source: DnDSource, component: JComponent, parentDisposable: Disposable) {
    sources[component] = source
    Disposer.register(parentDisposable) { sources.remove(component, source) }
  }

  fun registerTarget(target: DnDTarget, component: JComponent, parentDisposable: Disposable) {
    targets[component] = target
    Disposer.register(parentDisposable) { targets.remove(component, target) }
  }

  fun getSource(component: JComponent): DnDSource? = sources[component]
  fun getTarget(component: JComponent): DnDTarget? = targets[component]

  companion object {
    private val instance = DnDManager()

    @JvmStatic
    fun getInstance(): DnDManager = instance
  }
}
