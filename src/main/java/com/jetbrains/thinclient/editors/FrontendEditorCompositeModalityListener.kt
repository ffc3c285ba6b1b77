/*
 * When a new modality starts while the EDT is blocked waiting inside an editor composite, protocol
 * pumping is allowed under that modality.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorCompositeModalityListener
import com.jetbrains.rdclient.protocol.IPermittedModalities

class FrontendEditorCompositeModalityListener : EditorCompositeModalityListener {
  override fun onNewModalityInsideBlockingWaitOnEdt() {
    IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
  }
}
