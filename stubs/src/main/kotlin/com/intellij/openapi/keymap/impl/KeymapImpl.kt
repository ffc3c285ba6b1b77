// Stand-in for the host platform's keymap implementation: a named keymap with a parent and the
// shortcuts it gives actions (changes are told on the keymap topic), written out as an XML element.
package com.intellij.openapi.keymap.impl

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.KeymapManagerListener
import java.util.concurrent.ConcurrentHashMap
import org.jdom.Element

class KeymapImpl(override val name: String, override val parent: Keymap?) : Keymap {
  private val shortcuts = ConcurrentHashMap<String, List<Shortcut>>()

  fun copy(): KeymapImpl = KeymapImpl(name, parent).also { it.shortcuts.putAll(shortcuts) }

  override fun getShortcuts(actionId: String): Array<Shortcut> =
    shortcuts[actionId]?.toTypedArray() ?: parent?.getShortcuts(actionId) ?: emptyArray()

  override fun addShortcut(actionId: String, shortcut: Shortcut) {
    shortcuts.compute(actionId) { _, list -> (list ?: parent?.getShortcuts(actionId)?.toList().orEmpty()) + shortcut }
    changed(actionId)
  }

  override fun removeShortcut(actionId: String, shortcut: Shortcut) {
    shortcuts.compute(actionId) { _, list -> (list ?: parent?.getShortcuts(actionId)?.toList().orEmpty()) - shortcut }
    changed(actionId)
  }

  private fun changed(actionId: String) =
    ApplicationManager.getApplication().messageBus.syncPublisher(KeymapManagerListener.TOPIC).shortcutsChanged(this, listOf(actionId), false)

  /**
   * Writes no action or shortcut elements, unlike the platform's keymap.
   */
  fun writeScheme(): Element = Element("keymap").apply {
    setAttribute("version", "1")
    setAttribute("name", name)
    this@KeymapImpl.parent?.let { setAttribute("parent", it.name) }
  }
}

/** What a key press chose among the actions bound to its shortcut. */
class UpdateResult(val action: com.intellij.openapi.actionSystem.AnAction)
