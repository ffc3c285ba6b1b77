/*
 * Suppresses the exit confirmation in remote-development sessions; it still appears when
 * connection data is missing or isRemoteDev is false.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.platform.frontend.split.connection.ThinClientInfo
import com.intellij.platform.ide.core.customization.IdeLifecycleUiCustomization

internal class FrontendSplitIdeLifecycleUiCustomization : IdeLifecycleUiCustomization() {
  override val canShowExitConfirmation: Boolean
    get() {
      val connectionData = ThinClientInfo.connectionDataOrNull
      return connectionData?.isRemoteDev != true
    }
}
