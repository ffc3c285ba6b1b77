/*
 * Holds the shared extension key and payload name that link the markup extension, the hint
 * payloads and the right-click handler.
 */
@file:JvmName("FrontendDeclarativeInlayModelSupportKt")

package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.DeclarativeInlayHintEventsModel

internal val DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY = Key<DeclarativeInlayHintEventsModel>(
  "DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY")

/**
 * Right-click handling matches payloads by this exact name.
 */
const val FRONTEND_DECLARATIVE_ACTION_PAYLOAD_NAME = "frontend.declarative.action.payload"
