/*
 * Wraps a settings save as a simple frontend request that passes both constructor flags unchanged
 * into the RdSaveSettingsRequest model and shows them in the debug description.
 */
package com.jetbrains.thinclient.document.requests

import com.jetbrains.rd.ide.model.RdSaveSettingsRequest
import com.jetbrains.rdclient.requests.FrontendSimpleRequest

class FrontendSaveSettingsRequest(private val forceAll: Boolean, private val forceImmediately: Boolean) :
  FrontendSimpleRequest() {

  override fun createModel(): RdSaveSettingsRequest = RdSaveSettingsRequest(forceAll, forceImmediately)
  override fun debugDescription(): String = "Save settings (forceAll=$forceAll, forceImmediately:$forceImmediately)"
}
