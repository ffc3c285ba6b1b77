package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings

class UnattendedHostSessionViewSessionDoShowUrlConfirmationUserConfirmedClosure1x1 internal constructor(
  private val domain: String?,
  private val trustedDomainsSettings: TrustedDomainsSettings,
) : DoNotAskOption.Adapter() {
  override fun getDoNotShowMessage(): String =
    PlatformFrontendSplitBundle.message("dialog.message.remote.host.wants.to.open.following.url.do.not.ask", domain!!)

  override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
    // Only a checked box with Open chosen marks the domain as trusted; Cancel or an unchecked box
    // leaves the settings untouched.
    if (isSelected && exitCode == Messages.OK) {
      trustedDomainsSettings.makeTrusted(domain!!)
    }
  }
}
