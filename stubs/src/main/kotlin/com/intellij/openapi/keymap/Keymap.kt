// Stand-in for the host platform's keymaps: the keymaps by name (the default one here, also the
// active one), the shortcuts each gives an action, and the topic told when they change.
package com.intellij.openapi.keymap

import com.intellij.openapi.components.service
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.util.messages.Topic

interface Keymap {
  val name: String
  val parent: Keymap?

  /** The action's own shortcuts, else those its parent gives it. */
  fun getShortcuts(actionId: String): Array<Shortcut>
  fun addShortcut(actionId: String, shortcut: Shortcut)
  fun removeShortcut(actionId: String, shortcut: Shortcut)
}

abstract class KeymapManager {
  var activeKeymap: Keymap = KeymapImpl(DEFAULT_IDE_KEYMAP, null)

  /**
   * Only the active keymap; the platform lists every keymap it knows.
   */
  val allKeymaps: Array<Keymap> get() = arrayOf(activeKeymap)

  fun getKeymap(name: String): Keymap? = allKeymaps.firstOrNull { it.name == name }

  companion object {
    const val DEFAULT_IDE_KEYMAP = "\$default"

    @JvmStatic
    fun getInstance(): KeymapManager = service<KeymapManagerEx>()
  }
}

/**
 * getShortcutsText joins each shortcut's toString; the platform formats each as getShortcutText
 * does.
 */
object KeymapUtil {
  /** The action's shortcuts in the active keymap. */
  @JvmStatic
  fun getActiveKeymapShortcuts(actionId: String?): ShortcutSet =
    CustomShortcutSet(*actionId?.let { KeymapManager.getInstance().activeKeymap.getShortcuts(it) }.orEmpty())

  /** The shortcuts as the user reads them, separated by commas. */
  @JvmStatic
  fun getShortcutsText(shortcuts: Array<out com.intellij.openapi.actionSystem.Shortcut>): String = shortcuts.joinToString(", ")

  /** The shortcut as the user reads it, such as "Alt+Enter". */
  @JvmStatic
  fun getShortcutText(shortcut: Shortcut): String = (shortcut as? com.intellij.openapi.actionSystem.KeyboardShortcut)
    ?.let { listOfNotNull(it.firstKeyStroke, it.secondKeyStroke).joinToString(", ") { stroke ->
      listOf(java.awt.event.InputEvent.getModifiersExText(stroke.modifiers), java.awt.event.KeyEvent.getKeyText(stroke.keyCode)).filter(String::isNotEmpty).joinToString("+")
    } } ?: shortcut.toString()
}

interface KeymapManagerListener {
  fun activeKeymapChanged(keymap: Keymap?) {}
  fun shortcutsChanged(keymap: Keymap, actionIds: Collection<String>, fromSettings: Boolean) {}

  companion object {
    @JvmField
    val TOPIC = Topic(KeymapManagerListener::class.java)
  }
}
