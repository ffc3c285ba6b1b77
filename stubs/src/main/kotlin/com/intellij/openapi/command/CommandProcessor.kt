// Stand-in for the host platform's command processor: it runs commands (named, grouped steps that
// undo treats as one) and undo-transparent actions, and tells which one is running.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor private constructor() {
  private class Command(val name: String?, val groupId: Any?, val project: Project?)

  private val commands = ArrayDeque<Command>()
  private var undoTransparentDepth = 0

  val isCommandInProgress: Boolean get() = commands.isNotEmpty()
  /**
   * Gives the innermost name; the platform folds a nested command into the outer one and keeps the
   * outer name.
   */
  val currentCommandName: String? get() = commands.lastOrNull()?.name
  val currentCommandGroupId: Any? get() = commands.lastOrNull()?.groupId
  val isUndoTransparentActionInProgress: Boolean get() = undoTransparentDepth > 0

  /** The outermost command running (undo takes its changes as one step), and its name and project. */
  internal val outermostCommand: Any? get() = commands.firstOrNull()
  internal val outermostCommandName: String? get() = commands.firstOrNull()?.name
  internal val outermostCommandProject: Project? get() = commands.firstOrNull()?.project

  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) {
    commands.addLast(Command(name, groupId, project))
    try {
      runnable.run()
    }
    finally {
      commands.removeLast()
    }
  }

  fun runUndoTransparentAction(action: Runnable) {
    undoTransparentDepth++
    try {
      action.run()
    }
    finally {
      undoTransparentDepth--
    }
  }

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
