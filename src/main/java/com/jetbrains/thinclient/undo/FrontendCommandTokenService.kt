/*
 * Tracks at most one in-progress frontend command as an AutoCloseable. startCommand claims the
 * single slot atomically, and finishCommand closes the command and frees the slot, so the two
 * calls must alternate.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.application
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.APP)
class FrontendCommandTokenService {
    private val inProgressCommand = AtomicReference<AutoCloseable>(null)

    companion object {
        fun getInstance(): FrontendCommandTokenService? {
            // Runs the lookup in a non-cancelable section, so cancelling the current progress
            // cannot abort getting the service.
            return ProgressManager.getInstance().computeInNonCancelableSection<FrontendCommandTokenService, Throwable> {
                application.service<FrontendCommandTokenService>()
            }
        }
    }

    fun assertNoCommand() {
        // require throws IllegalArgumentException when a command is still held.
        require(inProgressCommand.get() == null)
    }

    fun isInsideCommand(): Boolean = inProgressCommand.get() != null

    fun startCommand(command: AutoCloseable) {
        // compareAndSet from null fails while another command holds the slot, which raises
        // "command already in progress".
        check(inProgressCommand.compareAndSet(null, command)) { "command already in progress" }
    }

    fun finishCommand() {
        val command = inProgressCommand.get()
        checkNotNull(command) { "no command in progress" }
        try {
            command.close()
        }
        finally {
            // Runs in finally, so the slot is freed even when close throws and the next
            // startCommand can still succeed.
            inProgressCommand.set(null)
        }
    }
}
