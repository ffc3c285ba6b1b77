// Stand-in for the host platform's tabbed welcome screen: a tab builds its component when first shown.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.Disposable
import com.intellij.openapi.wm.WelcomeScreenTab
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel

object TabbedWelcomeScreen {
  abstract class DefaultWelcomeScreenTab(override val title: String) : WelcomeScreenTab {
    override val associatedComponent: JComponent by lazy { buildComponent() }

    protected abstract fun buildComponent(): JComponent
  }
}

object WelcomeScreenComponentFactory {
  /** The panel that shows the welcome screen's notifications; headless, an empty panel. */
  @JvmStatic
  fun createNotificationPanel(parentDisposable: Disposable): JComponent = JPanel()
}

object WelcomeScreenUIManager {
  /**
   * A fixed white in this stub, unlike the platform, whose colour follows the theme.
   */
  @JvmStatic
  fun getMainAssociatedComponentBackground(): Color = Color.WHITE
}
