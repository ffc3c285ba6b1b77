/*
 * Supplies the localized popup text from RdUiBundle used as the disconnection message; the class
 * and property are open so a subclass can supply different text.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rd.ui.RdUiBundle

open class FrontendAvailabilityMessageService {
  open val disconnectionMessage: @NlsContexts.PopupContent String
    get() = RdUiBundle.message("waiting.for.network.action.error")
}
