// Stand-in for the host platform's UI helpers: a text painter that collects the lines it is given,
// cursors, the event thread, font fallback, image drawing and walks over the component tree.
package com.intellij.util.ui

import com.intellij.util.containers.TreeTraversal
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.EventQueue
import java.awt.Font
import java.awt.Graphics
import java.awt.Image
import java.awt.Rectangle
import java.awt.image.ImageObserver
import javax.swing.SwingUtilities

object UIUtil {
  @JvmStatic
  @JvmOverloads
  fun getListSelectionBackground(focused: Boolean = true): java.awt.Color =
    javax.swing.UIManager.getColor("List.selectionBackground") ?: if (focused) java.awt.Color(0x2675BF) else java.awt.Color(0xD5D5D5)

  @JvmStatic
  fun getListBackground(): java.awt.Color = javax.swing.UIManager.getColor("List.background") ?: java.awt.Color.white

  /** Whether the look and feel is the Windows 10 one: the stand-in's is the platform's own. */
  @JvmStatic
  fun isUnderWin10LookAndFeel(): Boolean = javax.swing.UIManager.getLookAndFeel()?.name == "Windows 10 Light"

  /**
   * Only collects lines; the platform's painter also draws them.
   */
  class TextPainter {
    val lines: MutableList<String> = mutableListOf()

    fun appendLine(text: String) = apply { lines.add(text) }
  }

  /** Whether the component or one inside it has the focus. */
  @JvmStatic
  fun hasFocus(component: Component): Boolean =
    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.let { isAncestor(component, it) } == true

  fun isShowing(component: Component): Boolean = component.isShowing

  /** The innermost component at the point of the parent, or null when the point is outside it. */
  @JvmStatic
  fun getDeepestComponentAt(parent: Component, x: Int, y: Int): Component? = SwingUtilities.getDeepestComponentAt(parent, x, y)

  /** Calls the action for the component and every component inside it. */
  @JvmStatic
  fun forEachComponentInHierarchy(component: Component, action: (Component) -> Unit) {
    action(component)
    (component as? java.awt.Container)?.components?.forEach { forEachComponentInHierarchy(it, action) }
  }

  /** Whether the component is the ancestor itself or lies inside it. */
  @JvmStatic
  fun isDescendingFrom(component: Component?, ancestor: Component): Boolean = component != null && SwingUtilities.isDescendingFrom(component, ancestor)

  fun isAncestor(ancestor: Component, component: Component?): Boolean = component != null && SwingUtilities.isDescendingFrom(component, ancestor)

  @JvmStatic
  fun setCursor(component: Component, cursor: Cursor?) {
    component.cursor = cursor
  }

  @JvmStatic
  fun invokeAndWaitIfNeeded(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeLater(runnable)
  }

  /** A font of the same style and size that falls back to other fonts for characters this one lacks. */
  @JvmStatic
  fun getFontWithFallback(font: Font): Font = Font(Font.DIALOG, font.style, font.size).deriveFont(font.size2D)

  /** The font itself when it shows all the characters, else its fallback form. */
  @JvmStatic
  fun getFontWithFallbackIfNeeded(font: Font, text: CharArray): Font =
    if (font.canDisplayUpTo(text, 0, text.size) == -1) font else getFontWithFallback(font)

  /** Draws the image scaled into the destination bounds. */
  @JvmStatic
  fun drawImage(g: Graphics, image: Image, dstBounds: Rectangle, srcBounds: Rectangle?, observer: ImageObserver?) {
    if (srcBounds == null) g.drawImage(image, dstBounds.x, dstBounds.y, dstBounds.width, dstBounds.height, observer)
    else g.drawImage(image, dstBounds.x, dstBounds.y, dstBounds.x + dstBounds.width, dstBounds.y + dstBounds.height,
                     srcBounds.x, srcBounds.y, srcBounds.x + srcBounds.width, srcBounds.y + srcBounds.height, observer)
  }

  /** The component (unless strict) and its parents, innermost first. */
  /** The first component of the class in the tree under the root, the root first. */
  @JvmStatic
  fun <T : Component> findComponentOfType(root: Component?, type: Class<T>): T? {
    if (root == null) return null
    if (type.isInstance(root)) return type.cast(root)
    return (root as? Container)?.components?.firstNotNullOfOrNull { findComponentOfType(it, type) }
  }

  /** The components of the class in the tree under the root, the root first. */
  @JvmStatic
  fun <T : Component> findComponentsOfType(root: Component?, type: Class<T>): List<T> =
    if (root == null) emptyList()
    else listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) + ((root as? Container)?.components?.flatMap { findComponentsOfType(it, type) } ?: emptyList())

  @JvmStatic
  fun getPanelBackground(): java.awt.Color = javax.swing.UIManager.getColor("Panel.background") ?: java.awt.Color(0xF2F2F2)

  @JvmStatic
  fun getRegularPanelInsets(): java.awt.Insets = java.awt.Insets(8, 12, 8, 12)

  @JvmStatic
  fun uiParents(component: Component?, strict: Boolean): List<Component> =
    generateSequence(if (strict) component?.parent else component) { it.parent }.toList()

  @JvmStatic
  fun uiTraverser(root: Component): UiTraverser = UiTraverser(root) { true }
}

/** A walk over a component and its children; filtered-out components are not entered. */
class UiTraverser internal constructor(private val root: Component, private val filter: (Component) -> Boolean) {
  fun expandAndFilter(condition: (Component) -> Boolean): UiTraverser = UiTraverser(root) { filter(it) && condition(it) }

  fun preOrderDfsTraversal(): Traversal = Traversal()

  inner class Traversal {
    fun typedIterator(): TreeTraversal.TracingIt<Component> =
      TreeTraversal.TracingIt(root, { (it as? Container)?.components?.toList().orEmpty() }, filter)
  }
}
