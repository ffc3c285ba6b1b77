// Stand-in for the host platform's UI themes: the themes it ships (here one, light), each with its
// JSON description, and the look-and-feel manager that holds the current one.
package com.intellij.ide.ui.laf

import com.intellij.ide.ui.LafManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.awt.Font

class UIThemeLookAndFeelInfo(val id: String, val name: String, val json: String)

@Service
class UiThemeProviderListManager {
  val themes: List<UIThemeLookAndFeelInfo> = listOf(UIThemeLookAndFeelInfo("ExperimentalLight", "Light", """{"name":"Light","dark":false}"""))

  fun getThemeJson(id: String): String? = themes.firstOrNull { it.id == id }?.json

  companion object {
    @JvmStatic
    fun getInstance(): UiThemeProviderListManager = service()
  }
}

@Service
class LafManagerImpl : LafManager() {
  override val currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo? = UiThemeProviderListManager.getInstance().themes.firstOrNull()

  val defaultFont: Font = Font("Inter", Font.PLAIN, 13)
}
