package com.jetbrains.rdclient.daemon

import com.intellij.util.io.storage.HeavyProcessLatch.Type
import com.jetbrains.rd.ide.model.HeavyProcessTypeModel

/**
 * Maps the protocol heavy-process kind onto the local latch type; the exhaustive when fails to
 * compile if a model value is added.
 */
private fun HeavyProcessTypeModel.fromModel(): Type =
  when (this) {
    HeavyProcessTypeModel.INDEXING -> Type.Indexing
    HeavyProcessTypeModel.SYNCING -> Type.Syncing
    HeavyProcessTypeModel.PROCESSING -> Type.Processing
  }
