/*
 * When the find-in-project protocol extension is created, watches its file masks. Each mask that
 * is not already among the recent ones is added to the global find settings.
 */
package com.jetbrains.thinclient.find

import com.intellij.find.FindSettings
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.FindInProjectModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class ThinClientFindInProjectProtocolListener : SolutionExtListener<FindInProjectModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FindInProjectModel) {
    model.fileMasks.view(lifetime) {
      _, _, fileMask ->
      val findSettings = FindSettings.getInstance()
      val recentFileMasks = findSettings.recentFileMasks
      // Masks already in the recent list are not set again.
      if (!recentFileMasks.contains(fileMask)) {
        findSettings.setFileMask(fileMask)
      }
    }
  }
}
