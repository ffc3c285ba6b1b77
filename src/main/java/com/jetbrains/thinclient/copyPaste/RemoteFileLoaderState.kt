/*
 * Persistent state holding the remembered directory as a nullable string, initially null.
 */
package com.jetbrains.thinclient.copyPaste

import com.intellij.openapi.components.BaseState

internal class RemoteFileLoaderState : BaseState() {
  var lastSelectedTargetDirectory by string()
}
