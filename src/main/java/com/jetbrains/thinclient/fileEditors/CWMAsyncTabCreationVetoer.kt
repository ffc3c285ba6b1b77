/*
 * Forbids asynchronous editor tab creation whenever the frontend process reports that it runs as a
 * guest.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rdclient.fileEditors.AsyncTabCreationVetoer

class CWMAsyncTabCreationVetoer : AsyncTabCreationVetoer {
  override fun isAsyncTabCreationForbidden(): Boolean = FrontendProcessInfo.isGuest()
}
