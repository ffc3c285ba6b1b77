// Stand-in for the host platform's components placed in a popup's title bar.
package com.intellij.ui

import javax.swing.JComponent

interface ActiveComponent {
  fun getComponent(): JComponent

  abstract class Adapter : ActiveComponent
}
