/*
 * Reports the process role by delegating to ConnectionInfoProvider, with guest being simply the
 * negation of controller.
 */
package com.intellij.platform.frontend.split

import com.intellij.platform.frontend.split.connection.ConnectionInfoProvider

object FrontendProcessInfo {
  fun isController() = ConnectionInfoProvider.isControllerMode()
  fun isGuest() = !isController()
  fun isSplitMode() = ConnectionInfoProvider.isSplitMode()
}
