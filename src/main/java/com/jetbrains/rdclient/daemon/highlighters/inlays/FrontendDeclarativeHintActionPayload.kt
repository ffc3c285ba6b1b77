/*
 * Carries the hint index, range marker id and events model that identify a protocol-backed
 * declarative hint, so interactions on it can be reported back through that model.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.declarative.impl.NonPersistableInlayActionPayload
import com.jetbrains.rd.ide.model.DeclarativeInlayHintEventsModel

data class FrontendDeclarativeHintActionPayload(val hintIndex: Int,
                                                val rangeMarkerId: Long,
                                                val eventsModel: DeclarativeInlayHintEventsModel
) : NonPersistableInlayActionPayload
