/*
 * When a project session starts, registers an EdtEventsSpy over the session's frame synchronizer
 * model as a postprocessor of the IDE event queue, then syncs the project's frame.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.getLifetime
import com.jetbrains.rd.ide.model.ideFrameSynchronizerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.lux.event.EdtEventsSpy
import com.jetbrains.thinclient.services.FrontendIdeFrameSynchronizer

class InstallEdtEventSpySessionListener : ClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val project = session.project
    val model = session.protocolModel.ideFrameSynchronizerModel
    // The postprocessor is removed when this disposable nested in the project lifetime is
    // disposed, so it lasts only as long as the project.
    IdeEventQueue.getInstance().addPostprocessor(EdtEventsSpy(model), project.getLifetime().createNestedDisposable())
    FrontendIdeFrameSynchronizer.syncProject(project)
  }
}
