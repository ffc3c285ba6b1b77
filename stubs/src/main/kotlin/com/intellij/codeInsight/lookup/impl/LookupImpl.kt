// Stand-in for the host platform's lookup and the project's lookup manager. While a lookup is shown, a
// change of its editor's document hides it unless a veto policy keeps it open. On a display its list
// is on screen, in a window of its own below the editor's caret, while it is shown.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.project.Project

/** A lookup in an editor: its items, the selected one, and the prefix typed since it opened. */
class LookupImpl(val editor: Editor, val items: List<LookupElement>, private var prefix: String) : Lookup {
  var currentItem: LookupElement? = items.firstOrNull()
  var isFocused: Boolean = true
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<LookupListener>()

  private var shownDisposable: Disposable? = null

  /** The window showing [component] while the lookup is shown, on a display. */
  private var window: javax.swing.JWindow? = null

  /** The editor the lookup is shown in (no injected editors here: its own). */
  val topLevelEditor: Editor get() = editor
  val project: Project get() = editor.project!!

  fun addLookupListener(listener: LookupListener) {
    listeners.add(listener)
  }

  fun removeLookupListener(listener: LookupListener) {
    listeners.remove(listener)
  }

  /** The list of the items (on screen only on a display, while shown). */
  val component: javax.swing.JList<LookupElement> by lazy { javax.swing.JList(items.toTypedArray()) }

  /** Where the current item's row is in [component]. */
  val currentItemBounds: java.awt.Rectangle
    get() = items.indexOf(currentItem).let { component.getCellBounds(it, it) } ?: java.awt.Rectangle()

  fun hide() = LookupManagerImpl.getInstance(project).hideLookup(this)

  internal fun shown() {
    val disposable = Disposer.newDisposable("Lookup")
    shownDisposable = disposable
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (VETO_POLICIES.extensionList.none { it.vetoesHidingOnChange(this@LookupImpl) }) hide()
      }
    }, disposable)
    if (java.awt.GraphicsEnvironment.isHeadless()) return
    window = javax.swing.JWindow().apply {
      focusableWindowState = false
      contentPane.add(component)
      pack()
      location = com.intellij.openapi.ui.popup.JBPopupFactory.getInstance().guessBestPopupLocation(editor).screenPoint
      isVisible = true
    }
  }

  internal fun hidden() {
    shownDisposable?.let(Disposer::dispose)
    shownDisposable = null
    window?.dispose()
    window = null
  }

  /** Paints the items (headless: nothing to paint) and tells the listeners. */
  fun refreshUi() = listeners.forEach { it.uiRefreshed() }

  /** Drops the last [hideOffset] characters of the typed prefix; the selection goes back to the first item unless preserved. */
  fun truncatePrefix(preserveSelection: Boolean, hideOffset: Int, resetLookup: Boolean) {
    prefix = prefix.dropLast(hideOffset)
    if (!preserveSelection || resetLookup) currentItem = items.firstOrNull()
  }
}

@Service
class LookupManagerImpl(private val project: Project) : LookupManager() {
  override var activeLookup: LookupImpl? = null
    private set(value) {
      val old = field
      field = value
      project.messageBus.syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(old, value)
    }

  /** Shows the lookup as the active one of the project and paints it, as completion does when its items come. */
  fun showLookup(lookup: LookupImpl) {
    activeLookup?.hidden()
    activeLookup = lookup
    lookup.shown()
    lookup.refreshUi()
  }

  fun hideActiveLookup() {
    activeLookup?.hidden()
    activeLookup = null
  }

  fun hideLookup(lookup: LookupImpl) {
    if (activeLookup === lookup) hideActiveLookup()
  }

  companion object {
    /** Set on an item whose documentation is not to pop up by itself. */
    @JvmField
    val SUPPRESS_AUTOPOPUP_JAVADOC = com.intellij.openapi.util.Key<Boolean>("LookupManagerImpl.SUPPRESS_AUTOPOPUP_JAVADOC")

    @JvmStatic
    fun getInstance(project: Project): LookupManagerImpl = project.service()
  }
}

/** Keeps a lookup open on a document change that is not the user's own. */
interface LookupImplVetoPolicy {
  fun vetoesHidingOnChange(lookupImpl: LookupImpl): Boolean
}

private val VETO_POLICIES = ExtensionPointName<LookupImplVetoPolicy>("com.intellij.lookup.vetoPolicy")
