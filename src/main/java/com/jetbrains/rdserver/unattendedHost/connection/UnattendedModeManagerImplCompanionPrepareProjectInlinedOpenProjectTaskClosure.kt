package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.ide.impl.OpenProjectTaskBuilder

/**
 * Passed as the open-project options builder; it changes nothing, so defaults apply.
 */
internal object UnattendedModeManagerImplCompanionPrepareProjectInlinedOpenProjectTaskClosure : (OpenProjectTaskBuilder) -> Unit {
  override fun invoke(builder: OpenProjectTaskBuilder) {
    // no extra options are set on the builder
  }
}
