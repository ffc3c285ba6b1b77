/*
 * Subscribes to the model's sendExtraData signal for the given lifetime and routes each message to
 * the ProjectCustomDataSynchronizer extension whose id equals the message's extensionId. The JSON
 * payload is decoded with a serializer built from that extension's dataType, and the result goes
 * to consumeValueAny with the session's project. Unknown ids are logged and skipped.
 */
package com.jetbrains.thinclient.lang

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectCustomDataSynchronizer
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.util.concurrent.CancellationException

// Passes project extra data received over the protocol to the matching ProjectCustomDataSynchronizer extension,
// decoding the payload with the serializer of the extension's data type.
class ThinClientProjectExtrasSynchronizer : SolutionExtListener<ProjectExtrasModel> {
  companion object {
    val LOG = logger<ThinClientProjectExtrasSynchronizer>()
  }

  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: ProjectExtrasModel) {
    LOG.trace("extensionCreated called. Subscribe to project extra data protocol events")

    // The handler is suspending, keeps the client id, and stops receiving messages once the
    // lifetime ends.
    model.sendExtraData.adviseSuspendPreserveClientId(lifetime) { data ->
      val extras = ProjectCustomDataSynchronizer.EP_NAME.getByKey(data.extensionId, ProjectCustomDataSynchronizer::class.java) { it.id }
      if (extras == null) {
        LOG.warn("cannot find ext ${data.extensionId}")
        return@adviseSuspendPreserveClientId
      }
      try {
        val decodedInstance = run {
          val unmarshaller = serializer(extras.dataType)
          Json.decodeFromString(unmarshaller, data.payload)
        } ?: error("decoded null value")
        extras.consumeValueAny(session.project, decodedInstance)
      }
      catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still cancels instead of being logged as a
        // failure.
        if (e is CancellationException) throw e
        LOG.error("id=${data.extensionId} dataType=${extras.dataType}", e)
      }
    }
  }

}
