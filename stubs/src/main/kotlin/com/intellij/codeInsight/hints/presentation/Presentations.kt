// Stand-in for the host platform's inlay presentations: trees of parts that an inlay renderer shows.
// No painting: each part knows its size in the editor's fixed character grid and tells its text
// (toString); the wrappers pass mouse events on to what they wrap.
package com.intellij.codeInsight.hints.presentation

import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Color
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.Icon

interface InlayPresentation {
  val width: Int
  val height: Int
  fun mouseClicked(event: MouseEvent, translated: Point) {}
  fun mouseMoved(event: MouseEvent, translated: Point) {}
  fun mouseExited() {}
}

abstract class BasePresentation : InlayPresentation

/** Shows what it wraps as it is. */
open class StaticDelegatePresentation(val presentation: InlayPresentation) : BasePresentation() {
  override val width: Int get() = presentation.width
  override val height: Int get() = presentation.height
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, translated)
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, translated)
  override fun mouseExited() = presentation.mouseExited()
  override fun toString() = presentation.toString()
}

/** The font sizes of an editor's inlays. */
class InlayTextMetricsStorage(val editor: EditorImpl)

open class TextInlayPresentation(val storage: InlayTextMetricsStorage, val isSmall: Boolean, val text: String) : BasePresentation() {
  override val width: Int get() = text.length * EditorImpl.COLUMN_WIDTH
  override val height: Int get() = EditorImpl.LINE_HEIGHT
  override fun toString() = text
}

class TextPlaceholderPresentation(val length: Int, storage: InlayTextMetricsStorage, isSmall: Boolean) : TextInlayPresentation(storage, isSmall, " ".repeat(length))

class SpacePresentation(override val width: Int, override val height: Int) : BasePresentation() {
  override fun toString() = ""
}

open class IconPresentation(val icon: Icon, val component: java.awt.Component) : BasePresentation() {
  override val width: Int get() = icon.iconWidth
  override val height: Int get() = icon.iconHeight
  override fun toString() = ""
}

class ScaledIconPresentation(val storage: InlayTextMetricsStorage, val isSmall: Boolean, icon: Icon, component: java.awt.Component) : IconPresentation(icon, component)

class SequencePresentation(val presentations: List<InlayPresentation>) : BasePresentation() {
  override val width: Int get() = presentations.sumOf { it.width }
  override val height: Int get() = presentations.maxOfOrNull { it.height } ?: 0

  /** The part at the x, with the x where it starts. */
  private fun partAt(x: Int): Pair<InlayPresentation, Int>? {
    var start = 0
    for (part in presentations) {
      if (x < start + part.width) return part to start
      start += part.width
    }
    return null
  }

  override fun mouseClicked(event: MouseEvent, translated: Point) {
    partAt(translated.x)?.let { (part, start) -> part.mouseClicked(event, Point(translated.x - start, translated.y)) }
  }

  /**
   * This stub neither forwards mouseExited to its parts nor tells a part it was left when the
   * mouse moves onto another part, unlike the platform's SequencePresentation, which tracks the
   * part under the cursor and sends it mouseExited.
   */
  override fun mouseMoved(event: MouseEvent, translated: Point) {
    partAt(translated.x)?.let { (part, start) -> part.mouseMoved(event, Point(translated.x - start, translated.y)) }
  }
  override fun toString() = presentations.joinToString("")
}

class VerticalListInlayPresentation(val presentations: List<InlayPresentation>) : BasePresentation() {
  override val width: Int get() = presentations.maxOfOrNull { it.width } ?: 0
  override val height: Int get() = presentations.sumOf { it.height }
  override fun toString() = presentations.joinToString(" / ")
}

open class InsetPresentation @JvmOverloads constructor(presentation: InlayPresentation, val left: Int = 0, val right: Int = 0, val top: Int = 0, val down: Int = 0) :
  StaticDelegatePresentation(presentation) {
  /**
   * The stub adds the insets to the size, but it passes mouse points through unshifted and does
   * not check whether they fall inside the inner part, unlike the platform's InsetPresentation,
   * which moves points by left and top before forwarding them.
   */
  override val width: Int get() = presentation.width + left + right
  override val height: Int get() = presentation.height + top + down
}

/** Insets that are worked out each time they are asked for. */
interface InsetValueProvider {
  val left: Int get() = 0
  val right: Int get() = 0
}

class CenteredInsetValueProvider(val presentation: InlayPresentation, val storage: InlayTextMetricsStorage, override val left: Int) : InsetValueProvider

class TextInsetValueProvider(val storage: InlayTextMetricsStorage, val isSmall: Boolean) : InsetValueProvider

class RoundCornersInsetValueProvider(val presentation: InlayPresentation, val rightCornerRadius: Int) : InsetValueProvider {
  override val right: Int get() = rightCornerRadius / 2
}

class DynamicInsetPresentation(presentation: InlayPresentation, val valueProvider: InsetValueProvider) : StaticDelegatePresentation(presentation) {
  override val width: Int get() = presentation.width + valueProvider.left + valueProvider.right
}

class ContainerInlayPresentation(presentation: InlayPresentation, val padding: InlayPresentationFactory.Padding?) : StaticDelegatePresentation(presentation) {
  override val width: Int get() = presentation.width + (padding?.let { it.left + it.right } ?: 0)
  override val height: Int get() = presentation.height + (padding?.let { it.top + it.bottom } ?: 0)
}

abstract class AbstractRoundWithBackgroundPresentation(presentation: InlayPresentation) : StaticDelegatePresentation(presentation)

class RoundWithBackgroundPresentation @JvmOverloads constructor(presentation: InlayPresentation, val arcWidth: Int, val arcHeight: Int,
                                                                val color: Color? = null, val backgroundAlpha: Float = 0.55f) :
  AbstractRoundWithBackgroundPresentation(presentation)

class PillWithBackgroundPresentation(presentation: InlayPresentation, val color: Color?, val backgroundAlpha: Float) : AbstractRoundWithBackgroundPresentation(presentation)

class RoundWithBackgroundBorderedPresentation(presentation: AbstractRoundWithBackgroundPresentation, val borderColor: Color?, val borderWidth: Int) :
  StaticDelegatePresentation(presentation)

/** Draws what it wraps in the colours of the key. */
class WithAttributesPresentation @JvmOverloads constructor(presentation: InlayPresentation, val textAttributesKey: TextAttributesKey, val editor: Editor,
                                                           val flags: AttributesFlags = AttributesFlags()) : StaticDelegatePresentation(presentation) {
  class AttributesFlags {
    var skipEffects = false; private set
    var skipBackground = false; private set
    var isDefault = false; private set
    fun withSkipEffects(value: Boolean) = apply { skipEffects = value }
    fun withSkipBackground(value: Boolean) = apply { skipBackground = value }
    fun withIsDefault(value: Boolean) = apply { isDefault = value }
  }
}

/**
 * The stub never changes the editor's cursor, unlike the platform, which sets the cursor while the
 * mouse is over this part and restores it when the mouse leaves.
 */
class WithCursorOnHoverPresentation(presentation: InlayPresentation, val cursor: Cursor?, val editor: Editor) : StaticDelegatePresentation(presentation)

class TextMetricsStorageCheckpointPresentation(val storage: InlayTextMetricsStorage, presentation: InlayPresentation) : StaticDelegatePresentation(presentation)

/** Runs the action on a click with the mouse button. */
class OnClickPresentation(presentation: InlayPresentation, val button: MouseButton, val onClick: (MouseEvent, Point) -> Unit) : StaticDelegatePresentation(presentation) {
  override fun mouseClicked(event: MouseEvent, translated: Point) {
    if (MouseButton.fromEvent(event) == button) onClick(event, translated) else super.mouseClicked(event, translated)
  }
}

/** Tells its listener when the mouse comes over it and leaves it. */
class OnHoverPresentation(presentation: InlayPresentation, val listener: InlayPresentationFactory.HoverListener) : StaticDelegatePresentation(presentation) {
  override fun mouseMoved(event: MouseEvent, translated: Point) {
    listener.onHover(event, translated)
    super.mouseMoved(event, translated)
  }

  override fun mouseExited() {
    listener.onHoverFinished()
    super.mouseExited()
  }
}

/** The root of an inlay's presentation tree; its content may be replaced. */
class RecursivelyUpdatingRootPresentation(content: InlayPresentation) : BasePresentation() {
  var content: InlayPresentation = content
    private set
  override val width: Int get() = content.width
  override val height: Int get() = content.height
  override fun mouseClicked(event: MouseEvent, translated: Point) = content.mouseClicked(event, translated)
  override fun mouseMoved(event: MouseEvent, translated: Point) = content.mouseMoved(event, translated)
  override fun mouseExited() = content.mouseExited()
  override fun toString() = content.toString()

  /**
   * In this stub, update always swaps in the new content and returns true, even when nothing
   * differs, whereas the platform merges the new tree into the old one and reports whether
   * anything changed.
   */
  fun update(newContent: InlayPresentation, editor: Editor, factory: InlayPresentationFactory): Boolean {
    content = newContent
    return true
  }
}

enum class MouseButton {
  Left, Middle, Right;

  companion object {
    fun fromEvent(e: MouseEvent): MouseButton? = when (e.button) {
      MouseEvent.BUTTON1 -> Left
      MouseEvent.BUTTON2 -> Middle
      MouseEvent.BUTTON3 -> Right
      else -> null
    }
  }
}

/** Makes the parts of inlays in an editor. */
open class PresentationFactory(val editor: Editor) : InlayPresentationFactory {
  private val storage get() = InlayTextMetricsStorage(editor as EditorImpl)

  fun smallText(text: String): InlayPresentation = TextInlayPresentation(storage, true, text)
  fun text(text: String): InlayPresentation = TextInlayPresentation(storage, false, text)
  fun smallScaledIcon(icon: Icon): InlayPresentation = ScaledIconPresentation(storage, true, icon, editor.component)
  /**
   * scaleFactor is ignored here, so the icon keeps its own size, unlike the platform, which scales
   * it by the given factor.
   */
  fun scaledIcon(icon: Icon, scaleFactor: Float): InlayPresentation = ScaledIconPresentation(storage, false, icon, editor.component)
  @JvmOverloads
  fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation = InsetPresentation(base, left, right, top, down)
  fun offsetFromTopForSmallText(base: InlayPresentation): InlayPresentation = InsetPresentation(base, top = 1)
  fun roundWithBackgroundAndNoInset(base: InlayPresentation): InlayPresentation = RoundWithBackgroundPresentation(base, 8, 8)
  fun seq(vararg presentations: InlayPresentation): InlayPresentation = SequencePresentation(presentations.toList())
  fun onHover(base: InlayPresentation, listener: InlayPresentationFactory.HoverListener): InlayPresentation = OnHoverPresentation(base, listener)
  fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation = OnClickPresentation(base, button, onClick)
  /** Runs the action on a left click, without Ctrl, showing a hand over it. */
  fun referenceOnHover(base: InlayPresentation, onClick: (MouseEvent, Point) -> Unit): InlayPresentation = OnClickPresentation(base, MouseButton.Left, onClick)
  /** Runs the action on a Ctrl+left click. */
  fun reference(base: InlayPresentation, onClick: () -> Unit): InlayPresentation =
    OnClickPresentation(base, MouseButton.Left) { e, _ -> if (e.isControlDown) onClick() }
  fun withCursorOnHoverWhenControlDown(base: InlayPresentation, cursor: Cursor): InlayPresentation = WithCursorOnHoverPresentation(base, cursor, editor)
}

/** Makes parts whose sizes follow the editor's font size. */
class ScaleAwarePresentationFactory(val editor: Editor, private val factory: PresentationFactory) {
  fun inset(base: InlayPresentation, left: Int, right: Int, top: Int, down: Int): InlayPresentation = InsetPresentation(base, left, right, top, down)
  /**
   * roundedCorners, background and backgroundAlpha are ignored here, and only padding adds to the
   * size, whereas the platform also draws the rounded background.
   */
  fun container(base: InlayPresentation, padding: InlayPresentationFactory.Padding?, roundedCorners: InlayPresentationFactory.RoundedCorners?,
                background: Color?, backgroundAlpha: Float): InlayPresentation = ContainerInlayPresentation(base, padding)
  fun lineCentered(base: InlayPresentation): InlayPresentation = StaticDelegatePresentation(base)
  fun icon(icon: Icon, debugName: String, fontShift: Int): InlayPresentation = IconPresentation(icon, editor.component)
}
