/*
 * Adds a line to the About popup only when this process is the controller, using the bundled
 * remote development message; otherwise adds nothing.
 */
package com.jetbrains.thinclient.ui.about

import com.intellij.ide.AboutPopupDescriptionProvider
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle

internal class FrontendAboutPopupDescriptionProvider : AboutPopupDescriptionProvider {

  override fun getDescription(): String? =
    if (FrontendProcessInfo.isController()) PlatformSplitBundle.message("controller.remote.dev") else null

}
