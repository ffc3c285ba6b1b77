// Stand-in for the protocol platform's conversion of shortcut models to the host's shortcuts.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.MouseShortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.MouseShortcutModel
import com.jetbrains.rd.ide.model.ShortcutModel
import javax.swing.KeyStroke

/** The shortcut set of the model; null for no model or a kind of shortcut this side does not take. */
fun getShortcutSet(shortcut: ShortcutModel?): ShortcutSet? = when (shortcut) {
  is KeyboardShortcutModel -> CustomShortcutSet(KeyboardShortcut(shortcut.firstKeyStroke.toKeyStroke(), shortcut.secondKeyStroke?.toKeyStroke()))
  is MouseShortcutModel -> CustomShortcutSet(MouseShortcut(shortcut.button, shortcut.modifiers, shortcut.clickCount))
  else -> null
}

private fun KeyStrokeModel.toKeyStroke(): KeyStroke = KeyStroke.getKeyStroke(keyCode, modifiers, onKeyRelease)
