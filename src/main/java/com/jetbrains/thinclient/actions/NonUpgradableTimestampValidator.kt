/*
 * Accepts a frontend action request only when every non-upgradable timestamp it carries equals the
 * actual timestamp of the same class.
 */
package com.jetbrains.thinclient.actions

import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.UpgradableActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.FrontendActionTimestampValidator

internal class NonUpgradableTimestampValidator : FrontendActionTimestampValidator {
  override fun validate(
    frontendActionId: String,
    requestSet: ActionTimestampSetModel,
    actualSet: ActionTimestampSetModel,
  ): Boolean {
    return requestSet.models
      .filterNot { it is UpgradableActionTimestampModel }
      .map { requestedTimestamp ->
        requestedTimestamp to actualSet.models.find { it.javaClass == requestedTimestamp.javaClass }
      }
      .filter { it.second != null }
      .all { (requestedTimestamp, actualTimestamp) ->
        requestedTimestamp == actualTimestamp
      }
  }
}
