/*
 * Pairs a node's byte index with its hint's payload, so a node click can report both.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.declarative.impl.NonPersistableInlayActionPayload

data class FrontendDeclarativeNodeActionPayload(val nodeIndex: Byte,
                                                val hintPayload: FrontendDeclarativeHintActionPayload
) : NonPersistableInlayActionPayload
