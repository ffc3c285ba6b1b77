/*
 * Extension point checking that the timestamp set captured for a request agrees with the actual
 * set; approval needs every registered validator.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

interface FrontendActionTimestampValidator {
  fun validate(frontendActionId: String, requestSet: ActionTimestampSetModel, actualSet: ActionTimestampSetModel): Boolean

  companion object {
    val EP = ExtensionPointName<FrontendActionTimestampValidator>("com.intellij.rdclient.actionTimestampValidator")

    /**
     * all() returns true for an empty extension list and stops at the first validator that
     * rejects.
     */
    fun validateActualTimestampSetModel(frontendActionId: String,
                                        requestSetModel: ActionTimestampSetModel,
                                        actualSetModel: ActionTimestampSetModel)
      = EP.extensionList.all { it.validate(frontendActionId, requestSetModel, actualSetModel) }
  }
}
