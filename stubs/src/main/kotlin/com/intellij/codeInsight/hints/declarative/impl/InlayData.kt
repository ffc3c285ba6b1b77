// Stand-in for the host's declarative inlay hint data: one hint's text nodes, where it comes from and
// the payloads its provider attached.
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.InlayActionPayload
import com.intellij.codeInsight.hints.declarative.impl.views.TextInlayPresentationEntry

/** A payload that lives only in memory (never saved with the hints). */
interface NonPersistableInlayActionPayload : InlayActionPayload

data class InlayPayload(val payloadName: String, val payload: InlayActionPayload)

data class InlayData(val sourceId: String, val payloads: List<InlayPayload>, val entries: List<TextInlayPresentationEntry>)
