// Stand-in for the host platform's action that shows a file in the system's file manager.
package com.intellij.ide.actions

import java.awt.Desktop
import java.nio.file.Path

object RevealFileAction {
  @JvmStatic
  fun getFileManagerName(): String = "File Manager"

  /** Opens the folder in the file manager; headless, there is none to open it in. */
  @JvmStatic
  fun openDirectory(directory: Path) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(directory.toFile())
  }
}
