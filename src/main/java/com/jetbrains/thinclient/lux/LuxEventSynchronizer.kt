/*
 * Forwards AWT input from Lux frontend panels and windows to the remote LxPanel model as LxEvent
 * messages. Mouse, key, input-method, focus and window events are converted with toLx and pass
 * through queue(), which sends at once except for mouse wheel events, which are coalesced in a
 * MergingUpdateQueue over a registry-controlled timespan. Each sent event goes first to the
 * registered LuxEventListeners and then is fired on model.events. attachPanel and attachWindow
 * register this object as an AWT listener and unregister it when their lifetime ends. Key handling
 * and the InputMethodRequests share two flags so that an input method replacing the previously
 * typed letter on macOS can be flagged to the backend.
 */
package com.jetbrains.thinclient.lux

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.openapi.wm.BaseFocusWatcher
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxInputMethodEventType
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxMouseWheelEvent
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rd.platform.codeWithMe.lux.util.toLx
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.copyPaste.isClipboardPasteEvent
import com.jetbrains.thinclient.copyPaste.FrontendCopyPasteManagerHolder
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.unattendedHost.RemoteKeyEventManager

import java.awt.Component
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.InputMethodEvent
import java.awt.event.InputMethodListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowListener
import java.awt.font.TextHitInfo
import java.awt.im.InputMethodRequests
import java.text.AttributedCharacterIterator
import java.text.AttributedString

class LuxEventSynchronizer(
  val lifetime: Lifetime,
  private val model: LxPanel
) :
  MouseListener, MouseWheelListener, MouseMotionListener, InputMethodListener, WindowListener, WindowFocusListener {
  /**
   * Callback run by send with each event just before it is fired on the model; registered through
   * addListener.
   */
  fun interface LuxEventListener {
    fun eventSent(event: LxEvent)
  }

  private val logger = logger<LuxEventSynchronizer>()

  private val listeners = mutableListOf<LuxEventListener>()
  /**
   * Recorded even for consumed presses, so a drag always carries the most recent press seen, or
   * null if none was seen yet.
   */
  private var lastMousePressedEvent: MouseEvent? = null
  /**
   * Merging span for wheel events; queue() treats a value of zero as no merging and sends every
   * event directly.
   */
  private val scrollingMergeTimespan = Registry.get("lux.scrolling.merge.timespan")
  /**
   * Holds pending wheel updates; the registry listener keeps its span equal to the registry value
   * and is disposed together with this synchronizer's lifetime.
   */
  private val queue: MergingUpdateQueue = MergingUpdateQueue("LuxInputEvents",
                                         scrollingMergeTimespan.asInteger(),
                                         true,
                                         MergingUpdateQueue.ANY_COMPONENT).apply {
    scrollingMergeTimespan.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        // Runs only after a registry change, by which time the queue property is assigned.
        queue.mergingTimeSpan = value.asInteger()
      }
    }, lifetime.createNestedDisposable())
  }

  // state used to ask the backend to select the previously typed character (macOS input methods)
  private var charKeyPressed: Boolean = false
  /**
   * Set by getSelectedText after a letter key press, cleared by a KEY_TYPED event and by every
   * inputMethodTextChanged call.
   */
  private var needToSelectPreviousChar: Boolean = false
  private val clientService get() = LuxClientService.instance

  /**
   * Wires mouse, focus, input-method, input-location and unprocessed-key handling for one panel;
   * the listeners and input method requests are removed when the given lifetime ends.
   */
  fun attachPanel(lifetime: Lifetime, panel: LuxFrontendPanel) {
    panel.addMouseListener(this)
    panel.addMouseMotionListener(this)
    panel.addMouseWheelListener(this)

    // when rendering into LuxWindow, there is no point in monitoring
    // whether the window gains and loses focus: only the whether the
    // panel gains and loses focus has any effect
    if (model !is LxWindow) {
      LuxFocusWatcher().install(panel, lifetime)
    }

    panel.addInputMethodListener(this)
    // Lets the input method place its candidate window at the location the backend reports.
    panel.inputMethodRequests = createInputMethodRequests(panel)

    // Input methods are enabled only while the backend reports an input location.
    model.inputLocation.advise(lifetime) { location ->
      panel.enableInputMethods(location != null)
    }

    // process keys that are not processed on the remote side using external key bindings
    model.unprocessedKeyEvents.advise(lifetime) { keyEvent ->
      panel.processExternalKeyBindings(fromLx(keyEvent, clientService.session.clientId, panel))
    }

    lifetime.onTermination {
      panel.removeMouseListener(this)
      panel.removeMouseMotionListener(this)
      panel.removeMouseWheelListener(this)
      panel.removeInputMethodListener(this)
      panel.inputMethodRequests = null
      // Resets input methods to enabled on detach, regardless of the last location state.
      panel.enableInputMethods(true)
    }
  }

  /**
   * Of the window callbacks only close and focus gain or loss are forwarded; the others are empty.
   */
  fun attachWindow(lifetime: Lifetime, window: Window) {
    window.addWindowListener(this)
    window.addWindowFocusListener(this)

    lifetime.onTermination {
      window.removeWindowFocusListener(this)
      window.removeWindowListener(this)
    }
  }

  fun attachDialog(lifetime: Lifetime, frame: DialogWrapper) {
    val window = frame.window
    attachWindow(lifetime, window)
  }

  fun addListener(
    lifetime: Lifetime,
    listener: LuxEventListener,
  ) {
    // Intersecting with this synchronizer's lifetime keeps a listener from outliving it even when
    // the caller's lifetime is longer.
    listeners.addUnique(lifetime.intersect(this@LuxEventSynchronizer.lifetime), listener)
  }

  /**
   * Local listeners see an event before the model does, in registration order.
   */
  private fun send(event: LxEvent) {
    if (logger.isTraceEnabled) {
      logger.trace("Sending $event")
    }

    listeners.forEach { listener ->
      listener.eventSent(event)
    }

    model.events.fire(event)
  }

  /**
   * With merging on, the first wheel event of a burst is sent at once and a FirstScrollingUpdate
   * marker is queued; later wheel events join the queue and merge. Any non-wheel event first
   * flushes pending scrolls so order is kept. Example: wheel rotations 1, 1, 1 in one span give an
   * immediate send of 1 and, on flush, one merged event of 2.
   */
  private fun queue(event: LxEvent) {
    if (scrollingMergeTimespan.asInteger() == 0) {
      send(event)
      return
    }

    if (event is LxMouseWheelEvent) {
      if (queue.isEmpty) {
        send(event)
        queue.queue(FirstScrollingUpdate(event))
      }
      else {
        queue.queue(ScrollingUpdate(event))
      }
    }
    else {
      queue.flush()
      send(event)
    }
  }

  override fun mouseClicked(e: MouseEvent) {
    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Clicked))
  }

  override fun mouseWheelMoved(e: MouseWheelEvent) {
    if (e.isConsumed) return

    queue(toLx(e))
  }

  override fun mouseMoved(e: MouseEvent) {
    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Moved))
  }

  override fun mousePressed(e: MouseEvent) {
    // Kept before the consumed check so drags still see presses that other handlers consumed.
    lastMousePressedEvent = e

    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Pressed))
    // Moves keyboard focus to the clicked component so following key events reach this panel.
    e.component.requestFocusInWindow(FocusEvent.Cause.MOUSE_EVENT);
  }

  override fun mouseReleased(e: MouseEvent) {
    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Released))

  }

  override fun mouseEntered(e: MouseEvent) {
    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Entered))

  }

  override fun mouseExited(e: MouseEvent) {
    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Exited))

  }

  override fun mouseDragged(e: MouseEvent) {
    if (e.isConsumed) return

    queue(toLx(e, LxMouseEventType.Dragged, lastMousePressedEvent))
  }

  /**
   * Marks that a burst has started; its event was already sent by queue(), so running it does
   * nothing.
   */
  private inner class FirstScrollingUpdate(event: LxMouseWheelEvent) : ScrollingUpdate(event)

  /**
   * A fresh Object() as identity keeps every update distinct, so the queue combines them only
   * through canEat.
   */
  private open inner class ScrollingUpdate(private var event: LxMouseWheelEvent) : Update(Object()) {
    /**
     * Number of raw wheel events folded into this update, used only for tracing.
     */
    private var counter = 1

    override fun run() {
      // The marker's event was already sent by queue(), so sending it here would duplicate it.
      if (this is FirstScrollingUpdate) return

      if (counter > 1) {
        if (logger.isTraceEnabled) {
          logger.trace("Flushing scroll events. Merged: $counter")
        }
      }
      send(event)
    }

    override fun canEat(update: Update): Boolean {
      if (update !is ScrollingUpdate) return false
      // The marker's own event was already sent, so it never absorbs later deltas.
      if (this is FirstScrollingUpdate) return false
      // Returning true drops the marker when the second event of a burst arrives; that
      // ScrollingUpdate then absorbs the events that follow.
      if (update is FirstScrollingUpdate) return true
      val old = event
      val new = update.event

      // Events that differ in anything but the amounts stay queued separately and are sent one by
      // one.
      val merged = merge(old, new) ?: return false

      // Adds the eaten update's count so a chain of merges keeps the total.
      counter += update.counter
      event = merged
      return true
    }

    /**
     * Only scroll amount, wheel rotation and precise rotation are summed; every other field must
     * match. Example: rotations 1 and 2 at the same x, y and modifiers give 3; moving the pointer
     * between them gives null.
     */
    fun merge(old: LxMouseWheelEvent, event: LxMouseWheelEvent): LxMouseWheelEvent? {
      val shouldMerge =
        old.modifiers == event.modifiers &&
        old.y == event.y &&
        old.x == event.x &&
        old.yAbs == event.yAbs &&
        old.xAbs == event.xAbs &&
        old.type == event.type &&
        old.scrollType == event.scrollType &&
        old.popupTrigger == event.popupTrigger &&
        old.button == event.button &&
        old.causedByTouchEvent == event.causedByTouchEvent &&
        old.clickCount == event.clickCount

      if (!shouldMerge) return null

      return LxMouseWheelEvent(
        scrollType = event.scrollType,
        scrollAmount = old.scrollAmount + event.scrollAmount,
        wheelRotation = old.wheelRotation + event.wheelRotation,
        preciseWheelRotation = old.preciseWheelRotation + event.preciseWheelRotation,
        type = event.type,
        x = event.x,
        y = event.y,
        xAbs = event.xAbs,
        yAbs = event.yAbs,
        clickCount = event.clickCount,
        causedByTouchEvent = event.causedByTouchEvent,
        button = event.button,
        popupTrigger = event.popupTrigger,
        modifiers = event.modifiers,
      )
    }
  }

  inner class LuxFocusWatcher : BaseFocusWatcher() {
    fun install(target: Component, lifetime: Lifetime) {
      // Installs only if the lifetime is still alive and uninstalls on its termination.
      lifetime.bracketIfAlive({
                                install(target)
                              }, {
                                deinstall(target)
                              })
    }

    override fun focusGained(e: FocusEvent) {
      processFocusEvent(e)
    }

    override fun focusLost(e: FocusEvent) {
      processFocusEvent(e)
    }
  }

  /**
   * Client-only keys are consumed and never sent. Input-method state is updated even for consumed
   * keys, and a paste shortcut syncs the clipboard before the key event is queued.
   */
  fun processKeyEvent(e: KeyEvent) {
    if (isClientOnly(e)) {
      e.consume()
      return
    }
    updateStateForInputMethods(e)

    // Stops here once the lifetime has ended, so no events are sent after detach.
    if (e.isConsumed || lifetime.isNotAlive) {
      return
    }

    syncClipboardIfNeeded(e)

    queue(toLx(e))
  }

  private fun syncClipboardIfNeeded(keyEvent: KeyEvent) = if (isClipboardPasteEvent(keyEvent)) {
    FrontendCopyPasteManagerHolder.getInstance().syncClipboard()
  }
  else {
    Unit
  }

  /**
   * Only A to Z key presses set charKeyPressed; any key release clears it.
   */
  private fun updateStateForInputMethods(e: KeyEvent) {
    when (e.id) {
      KeyEvent.KEY_TYPED -> needToSelectPreviousChar = false

      KeyEvent.KEY_PRESSED ->
        if (e.keyCode in KeyEvent.VK_A..KeyEvent.VK_Z)
          charKeyPressed = true

      KeyEvent.KEY_RELEASED -> charKeyPressed = false

      else -> {}
    }
  }

  /**
   * Walks up from the opposite component to its window. If that path passes a LuxFrontendPanel,
   * focus moves between panels and nothing is sent; otherwise a window focus event is queued with
   * the window it reached, if any.
   */
  private fun processFocusEvent(e: FocusEvent) {
    var window: Component? = e.oppositeComponent
    while (window != null && window !is Window) {
      if (window is LuxFrontendPanel) {
        // focus is being transferred from one panel to another panel,
        // in which case we do not want to notify the server that the
        // window has changed.
        return
      }

      window = window.parent
    }

    val type =
      if (e.id == FocusEvent.FOCUS_GAINED) {
        LxWindowEventType.GainedFocus
      }
      else {
        LxWindowEventType.LostFocus
      }
    // window could be null; the event is still sent so that the
    // backend knows it no longer holds window focus.

    queue(LxWindowEvent(
      type = type,
      window = (window as? Window)?.let { LuxClientService.wrapWindowToLxRef(it) },
    ))
  }

  private fun processWindowEvent(e: WindowEvent) {
    queue(toLx(e) { w ->
      LuxClientService.wrapWindowToLxRef(w)
    })
  }

  override fun inputMethodTextChanged(e: InputMethodEvent) {
    // Computed and cleared before the consumed check, so the flag applies to one event at most.
    // Sent only on macOS when there is committed text not starting with U+00A5, or when the event
    // has no caret.
    val needsToSendSelectPreviousChar = needToSelectPreviousChar && SystemInfo.isMac && (hasRelevantCommittedText(e) || e.caret == null)
    needToSelectPreviousChar = false
    if (e.isConsumed) {
      return
    }
    queue(toLx(e, LxInputMethodEventType.Text, needsToSendSelectPreviousChar))
  }

  override fun caretPositionChanged(e: InputMethodEvent) {
    if (e.isConsumed) {
      return
    }
    queue(toLx(e, LxInputMethodEventType.Caret, false))
  }

  private fun hasRelevantCommittedText(e: InputMethodEvent): Boolean = e.committedCharacterCount > 0 && e.text?.first() != '\u00A5'

  /**
   * Only the text location carries data; the other requests report no committed text, no selection
   * and offset zero.
   */
  private fun createInputMethodRequests(panel: LuxFrontendPanel) = object : InputMethodRequests {
    override fun getTextLocation(offset: TextHitInfo?): Rectangle? {
      var relativeRect = model.inputLocation.value
      if (relativeRect == null) {
        // Without a reported location, a zero-size rectangle at the panel's bottom-left edge is
        // used.
        relativeRect = LxRect(0, panel.height, 0, 0)
      }

      val screenPoint = panel.locationOnScreen
      // Converts panel coordinates to screen coordinates; a panel at (100, 200) with rect (10, 20,
      // 0, 16) gives (110, 220, 0, 16).
      return Rectangle(screenPoint.x + (relativeRect.x), screenPoint.y + (relativeRect.y), (relativeRect.width), (relativeRect.height))
    }

    override fun getLocationOffset(x: Int, y: Int): TextHitInfo? = null

    override fun getInsertPositionOffset(): Int = 0

    override fun getCommittedText(beginIndex: Int,
                                  endIndex: Int,
                                  attributes: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator = AttributedString("").iterator

    override fun getCommittedTextLength(): Int = 0

    override fun cancelLatestCommittedText(attributes: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator? = null

    override fun getSelectedText(attributes: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator? {
      // an input method asking for the selection after a letter key press means the previous char is to be replaced
      if (charKeyPressed) {
        needToSelectPreviousChar = true
      }
      // The input method always sees no selected text.
      return null
    }
  }

  companion object {
    /**
     * Keys for which RemoteKeyEventManager reports client-side handling are never sent to the
     * backend.
     */
    fun isClientOnly(event: KeyEvent): Boolean {
      return RemoteKeyEventManager.getInstance().shouldPerformOnClient(event)
    }
  }

  override fun windowOpened(e: WindowEvent?) {}
  override fun windowClosing(e: WindowEvent?) {}
  /**
   * Only window closed and window focus gained or lost become LxWindowEvents.
   */
  override fun windowClosed(e: WindowEvent) = processWindowEvent(e)
  override fun windowIconified(e: WindowEvent?) {}
  override fun windowDeiconified(e: WindowEvent?) {}
  override fun windowActivated(e: WindowEvent) {}
  override fun windowDeactivated(e: WindowEvent) {}
  override fun windowGainedFocus(e: WindowEvent) = processWindowEvent(e)
  override fun windowLostFocus(e: WindowEvent) = processWindowEvent(e)
}
