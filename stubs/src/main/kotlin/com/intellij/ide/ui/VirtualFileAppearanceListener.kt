// Stand-in for the host platform's listeners of how files look (icon, colour, name) in the UI,
// told through the application's bus.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface VirtualFileAppearanceListener {
  fun virtualFileAppearanceChanged(virtualFile: VirtualFile)

  companion object {
    @JvmField
    val TOPIC = Topic(VirtualFileAppearanceListener::class.java)

    @JvmStatic
    fun fireVirtualFileAppearanceChanged(file: VirtualFile) =
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).virtualFileAppearanceChanged(file)
  }
}
