/*
 * Message bus contract for hearing that a file editor composite was created in a client project
 * session. The listener is given the file, the composite id, a stack trace text of the creation
 * and a Disposable tied to that composite.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface FrontendFileEditorCreationListener {
  fun onNewCompositeCreated(
    session: ClientProjectSession,
    file: VirtualFile,
    compositeId: RdFileEditorCompositeId,
    creationStacktrace: String,
    compositeDisposable: Disposable
  )

  companion object {
    val TOPIC: Topic<FrontendFileEditorCreationListener> = Topic.create(
      "FrontendFileEditorCreationListener",
      FrontendFileEditorCreationListener::class.java
    )
  }
}
