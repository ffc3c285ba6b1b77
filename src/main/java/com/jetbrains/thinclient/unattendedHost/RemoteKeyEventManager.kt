/*
 * Keeps a list of keyboard shortcuts, taken from the active keymap for a fixed set of action IDs,
 * and answers whether a key event begins one of them. The list is built when the service is
 * constructed. A keymap listener registered in init rebuilds it, so shouldPerformOnClient always
 * reads the current bindings without recomputing anything itself.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.KeymapManagerListener
import com.intellij.openapi.keymap.KeymapUtil
import org.intellij.lang.annotations.Language
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/**
 *  Decides which key events are performed on the client, based on the active keymap shortcuts of a fixed set of actions.
 */
@Service
class RemoteKeyEventManager {
  companion object {
    @JvmStatic
    fun getInstance(): RemoteKeyEventManager {
      return service()
    }
  }

  /**
   * The annotation marks the strings as action IDs for IDE inspection; at run time the set is the
   * lookup source for getShortcutsFromActions and the filter for shortcutsChanged.
   */
  @Language("devkit-action-id")
  private val actionsPerformOnClient: Set<String> = setOf(
    "ActivateTerminalToolWindow",
    "ActivateProjectToolWindow",
    "ActivateFavoritesToolWindow",
    "ActivateBookmarksToolWindow",
    "ActivateFindToolWindow",
    "ActivateRunToolWindow",
    "ActivateDebugToolWindow",
    "ActivateProblemsViewToolWindow",
    "ActivateTODOToolWindow",
    "ActivateStructureToolWindow",
    "ActivateHierarchyToolWindow",
    "ActivateServicesToolWindow",
    "ActivateCommitToolWindow",
    "ActivateVersionControlToolWindow",

    "HideActiveWindow",
    "HideAllWindows",
    "NextWindow",
    "PreviousWindow",
    "NextProjectWindow",
    "PreviousProjectWindow",

    "GotoAction",
    "GotoFile",
    "GotoClass",
    "GotoSymbol",

    "Vcs.Push",

    "ShowSettings",
    "RecentFiles",
    "Switcher",

    "ResizeToolWindowLeft",
    "ResizeToolWindowRight",
    "ResizeToolWindowUp",
    "ResizeToolWindowDown",
    "MaximizeToolWindow",

    "TerminalIncreaseFontSize",
    "TerminalDecreaseFontSize",
    "TerminalResetFontSize",

    "FocusMainToolbar",
    "FocusStatusBar",

    "FindInPath",
    "ReplaceInPath",
    "PreviousOccurence",
    "NextOccurence",
    "CloseContent"
  )

  /**
   * Kotlin runs property initialisers and init blocks in declaration order, so
   * actionsPerformOnClient is already set when this first call reads it.
   */
  var shortcutsPerformOnClient = getShortcutsFromActions()

  init {
    ApplicationManager.getApplication().messageBus.simpleConnect().subscribe(
      KeymapManagerListener.TOPIC,
      object : KeymapManagerListener {
        override fun activeKeymapChanged(keymap: Keymap?) {
          shortcutsPerformOnClient = getShortcutsFromActions()
        }

        override fun shortcutsChanged(keymap: Keymap, actionIds: Collection<String>, fromSettings: Boolean) {
          // Edits to unrelated actions leave the list as is; one matching ID is enough to rebuild
          // the whole list, as there is no per-action update.
          if (actionIds.any { it in actionsPerformOnClient }) {
            shortcutsPerformOnClient = getShortcutsFromActions()
          }
        }
      }
    )
  }

  fun shouldPerformOnClient(event: KeyEvent): Boolean {
    // The event becomes a one-stroke shortcut, and startsWith compares first keystrokes. A
    // two-stroke binding whose first stroke is this key therefore also counts, and isKeyboard
    // drops mouse shortcuts.
    val eventShortcut = KeyboardShortcut(KeyStroke.getKeyStrokeForEvent(event), null)
    return shortcutsPerformOnClient.any { it.isKeyboard && it.startsWith(eventShortcut) }
  }

  private fun getShortcutsFromActions(): List<Shortcut> {
    return actionsPerformOnClient.flatMap { KeymapUtil.getActiveKeymapShortcuts(it).shortcuts.asIterable() }
  }

}
