// Stand-in for the host platform's contents of tool windows: a content is a component with a name,
// an icon and user data; a content manager holds a tool window's contents, the selected one, and the
// listeners told when contents are added, removed or selected.
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.EventListener
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

class Content(val component: JComponent, displayName: String?) : UserDataHolderBase() {
  private val changes = PropertyChangeSupport(this)

  var displayName: String? = displayName
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("displayName", old, value)
    }

  var icon: Icon? = null
  var isCloseable: Boolean = true

  var isPinned: Boolean = false
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("pinned", old, value)
    }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)
  fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)

  override fun toString() = "Content($displayName)"
}

class ContentFactory private constructor() {
  /**
   * isLockable is ignored in this stub, whereas the platform's factory keeps it on the content it
   * creates.
   */
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}

class ContentManagerEvent(source: Any, val content: Content, val index: Int, val operation: ContentOperation) : EventObject(source) {
  @Suppress("EnumEntryName")
  enum class ContentOperation { add, remove, undefined }
}

interface ContentManagerListener : EventListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
  fun selectionChanged(event: ContentManagerEvent) {}
}

class ContentManager {
  private val list = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  val factory: ContentFactory get() = ContentFactory.getInstance()
  val contents: Array<Content> get() = list.toTypedArray()
  val contentCount: Int get() = list.size
  val isEmpty: Boolean get() = list.isEmpty()

  var selectedContent: Content? = null
    private set

  fun addContentManagerListener(listener: ContentManagerListener) = listeners.add(listener)

  /** Adds the content; the first one added is selected. */
  fun addContent(content: Content) {
    list.add(content)
    val event = ContentManagerEvent(this, content, list.size - 1, ContentManagerEvent.ContentOperation.add)
    listeners.forEach { it.contentAdded(event) }
    if (selectedContent == null) setSelectedContent(content)
  }

  /** Removes the content; the one before it (else the first) is selected in its place. */
  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = list.indexOf(content)
    if (index < 0) return false
    // dispose is ignored in this stub, whereas the platform's content manager disposes the removed
    // content when it is true.
    list.removeAt(index)
    if (selectedContent == content) selectedContent = list.getOrNull(maxOf(index - 1, 0))
    val event = ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove)
    listeners.forEach { it.contentRemoved(event) }
    return true
  }

  fun setSelectedContent(content: Content) {
    if (content == selectedContent || content !in list) return
    selectedContent = content
    val event = ContentManagerEvent(this, content, list.indexOf(content), ContentManagerEvent.ContentOperation.add)
    listeners.forEach { it.selectionChanged(event) }
  }
}
