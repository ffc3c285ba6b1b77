/*
 * Sets up the file editors protocol for a client project session. It waits for the project's
 * FileEditorManager to finish initialization, and skips the wait if that manager is not a
 * FileEditorManagerImpl. It then calls the listener's blocking and async initializers with the
 * same lifetime, session and model.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileEditorHostMyProtocolListenerExtensionCreatedClosure(
  private val session: ClientProjectSession,
  private val listener: FrontendFileEditorHost.MyProtocolListener,
  private val lifetime: Lifetime,
  private val model: FileEditorsModel
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // Wait for the editor manager to finish initialization before initializing the protocol
    (FileEditorManager.getInstance(session.project) as? FileEditorManagerImpl)?.waitInitialization()
    listener.initProtocolBlocking(
      lifetime = lifetime,
      session = session,
      model = model
    )
    // Runs only after initProtocolBlocking has returned.
    listener.initProtocolAsync(lifetime, session, model)
  }
}
