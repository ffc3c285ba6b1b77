/*
 * Subscribes to the navigation bar model's update signal for the extension's lifetime, and on each
 * signal fires a virtual-file appearance change so appearance listeners react.
 */
package com.jetbrains.thinclient.navbar

import com.intellij.ide.ui.VirtualFileAppearanceListener
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.codeWithMe.model.NavigationBarModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class ThinClientNavigationBarExtListener : SolutionExtListener<NavigationBarModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: NavigationBarModel) {
    model.updateNavBar.advise(lifetime) {
      // A new empty LightVirtualFile is passed, so the event names no particular file.
      VirtualFileAppearanceListener.fireVirtualFileAppearanceChanged(LightVirtualFile())
    }
  }
}
