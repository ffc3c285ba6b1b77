package com.jetbrains.rdclient.copyPaste

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/**
 * The actions that paste the clipboard's content.
 */
private val clipboardPasteActionIds = setOf("\$Paste", "EditorPaste", "EditorPasteSimple", "PasteMultiple")

/**
 * "$Paste" is escaped so that Kotlin reads it as text rather than as a template.
 */
fun isClipboardPasteAction(actionId: String): Boolean = actionId in clipboardPasteActionIds

/**
 * Whether the key event is the one-stroke shortcut of a paste action in the active keymap.
 */
fun isClipboardPasteEvent(event: KeyEvent): Boolean {
  // A two-stroke shortcut never matches, because only the first stroke is compared and the second
  // must be absent.
  val stroke = KeyStroke.getKeyStrokeForEvent(event)
  val keymap = KeymapManager.getInstance().activeKeymap
  return clipboardPasteActionIds.any { actionId ->
    keymap.getShortcuts(actionId).any { it is KeyboardShortcut && it.secondKeyStroke == null && it.firstKeyStroke == stroke }
  }
}
