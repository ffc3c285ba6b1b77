package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.CodeFoldingEventsModel
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag

//Set while fold state changes come from the backend; such changes are not sent back
val foldingStateChangeFromBackend = UpdateFlag()

/**
 * Shared by the extension that registers the events model and the support that retrieves it.
 */
@JvmField
internal val CODE_FOLDING_EVENTS_MODEL_EXTENSION_KEY = Key<CodeFoldingEventsModel>("CODE_FOLDING_EVENTS_MODEL_EXTENSION_KEY")
