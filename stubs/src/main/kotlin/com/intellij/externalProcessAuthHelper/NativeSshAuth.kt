// Stand-in for the host platform's passphrase helper of child processes: its script answers no passphrase.
package com.intellij.externalProcessAuthHelper

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

enum class AuthenticationMode { NONE, SILENT, FULL }

class PassthroughAuthenticationGate private constructor() {
  companion object {
    private val INSTANCE = PassthroughAuthenticationGate()

    @JvmStatic
    fun getInstance(): PassthroughAuthenticationGate = INSTANCE
  }
}

class NativeSshGuiAuthenticator(
  private val project: Project?,
  private val gate: PassthroughAuthenticationGate,
  private val mode: AuthenticationMode,
  private val doNotRememberPasswords: Boolean,
)

class ScriptGeneratorImpl

class NativeSshAuthService private constructor() {
  private val handlers = ConcurrentHashMap<UUID, NativeSshGuiAuthenticator>()

  /** No server answers here: the script's callers get no answer. */
  val idePort: Int get() = 0

  /** A script that answers no passphrase. */
  fun getCallbackScriptPath(name: String, generator: ScriptGeneratorImpl, useBatchFile: Boolean): File =
    Files.createTempFile(name, if (useBatchFile) ".bat" else ".sh").toFile().apply {
      // The generator argument is ignored here, while the platform's service uses it to build a
      // script that calls back to the IDE for the answer.
      writeText(if (useBatchFile) "@exit /b 1\r\n" else "#!/bin/sh\nexit 1\n")
      setExecutable(true)
    }

  fun registerHandler(handler: NativeSshGuiAuthenticator, parent: Disposable): UUID {
    val id = UUID.randomUUID()
    handlers[id] = handler
    Disposer.register(parent) { handlers.remove(id) }
    return id
  }

  companion object {
    private val INSTANCE = NativeSshAuthService()

    @JvmStatic
    fun getInstance(): NativeSshAuthService = INSTANCE
  }
}
