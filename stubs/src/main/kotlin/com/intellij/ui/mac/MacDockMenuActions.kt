// Stand-in for the host platform's macOS Dock menu: each extension (extension point
// "com.intellij.macDockMenuActions") may add an item; there is no Dock here, so no menu is built.
package com.intellij.ui.mac

import java.awt.MenuItem

interface MacDockMenuActions {
  fun createMenuItem(): MenuItem?
}
