/*
 * Shows the frontend Show Usages popup for a session after a short wait, unless the backend has
 * handled it first. FrontendUsageManagerHostBindWithModelClosure1x1 is a suspend function object
 * that calls showUsagesAfterDelay with its captured arguments. The callback given to the manager
 * removes the session at index from model.sessions via invokeLater.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.ide.model.RdUsagesSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.usages.popup.FrontendShowUsagesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun showUsagesAfterDelay(lf: Lifetime, session: RdUsagesSession, host: FrontendUsageManagerHost, model: FindUsagesModel, index: Int) {

    delay(200)

    // Gives up if the lifetime ended during the 200 ms wait or handledOnBackend is already true;
    // the cast requires an RdShowUsagesSession.
    if (lf.isNotAlive || (session as RdShowUsagesSession).handledOnBackend.hasTrueValue) {
        return
    }

    val manager = service<FrontendShowUsagesManager>()

    manager.show(host.project, model, lf, session, {
        application.invokeLater {
            model.sessions.remove(index)
        }
    })

}

/**
 * The coroutine FrontendUsageManagerHost launches for a Show Usages session: it shows the popup after
 * the delay.
 */
internal class FrontendUsageManagerHostBindWithModelClosure1x1(
  private val lf: Lifetime,
  private val session: RdUsagesSession,
  private val host: FrontendUsageManagerHost,
  private val model: FindUsagesModel,
  private val index: Int
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = showUsagesAfterDelay(lf, session, host, model, index)
}
