package com.jetbrains.thinclient.copyPaste

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.RemoteFileDownloadModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.launch

class FrontendRemoteFileLoader : SolutionExtListener<RemoteFileDownloadModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RemoteFileDownloadModel) {
    model.chooseTargetDirectoryAndDownloadFile.advise(lifetime) {
      // An empty request is ignored, so no directory chooser is shown.
      if (it.isEmpty()) return@advise

      // Runs in the lifetime's scope, so the chooser and download are cancelled when the
      // extension's lifetime ends.
      lifetime.coroutineScope.launch {
        showTargetDirectoryChooserAndStartLoadingRemoteFiles(it, session.project, session.appSession)
      }
    }
  }
}
