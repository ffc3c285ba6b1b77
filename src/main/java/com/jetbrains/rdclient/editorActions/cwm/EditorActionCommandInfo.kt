package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.command.CommandProcessor

/**
 * Holds information about a "running" command.
 *
 * Note that [isTransparent] might contain true only with empty names ([name]).
 *
 * [groupId] is the group id of the current command.
 */
data class EditorActionCommandInfo(val name: String,
                                            val groupId: Any?,
                                            val isTransparent: Boolean) {
    companion object {
        // Runs an editor action, and returns command info that should be used to wrap follow-up actions.
        fun <T> capture(action: () -> T) : Pair<T, EditorActionCommandInfo?> {
            val commandProcessor = CommandProcessor.getInstance()

            val before = capture(commandProcessor)

            // The action runs between the two snapshots, so a command it opens itself is seen by
            // the second one.
            val result = action()

            // Prefer the command running after the action, fall back to the one before it
            val afterOrNull = capture(commandProcessor)
            // Null only when no command or undo-transparent action was running either before or
            // after the action.
            return Pair(result, afterOrNull ?: before)
        }

        private fun capture(commandProcessor: CommandProcessor): EditorActionCommandInfo? {
            // Undo-transparent actions have no command name, so the name is left empty and the
            // group id is still kept.
            return if (commandProcessor.isUndoTransparentActionInProgress)
                EditorActionCommandInfo("", commandProcessor.currentCommandGroupId, true)
            else
                commandProcessor.currentCommandName?.let {
                    EditorActionCommandInfo(it, commandProcessor.currentCommandGroupId, false)
                }
        }

        /**
         * Takes a single snapshot of the current command, without running any action.
         */
        fun captureForPhantomRequest(): EditorActionCommandInfo? {
            return capture(CommandProcessor.getInstance())
        }
    }
}
