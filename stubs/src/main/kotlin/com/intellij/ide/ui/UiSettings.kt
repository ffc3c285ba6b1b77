// Stand-in for the host platform's UI settings and look-and-feel manager: the current UI theme, the
// UI font and density, and the topics told when they change.
package com.intellij.ide.ui

import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.messages.Topic
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

abstract class LafManager {
  abstract val currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo?

  companion object {
    @JvmStatic
    fun getInstance(): LafManager = service<LafManagerImpl>()
  }
}

fun interface LafManagerListener {
  fun lookAndFeelChanged(source: LafManager)

  companion object {
    @JvmField
    val TOPIC = Topic(LafManagerListener::class.java)
  }
}

enum class UIDensity { DEFAULT, COMPACT }

/** The UI settings with their defaults: the theme's own font, default density, no main toolbar. */
@Service
class UISettings {
  var overrideLafFonts: Boolean = false
  var fontFace: String? = null
  var fontSize: Float = 13f
  var uiDensity: UIDensity = UIDensity.DEFAULT
  var showMainToolbar: Boolean = false

  /** The zoom of the whole UI; 1 is none. */
  var currentIdeScale: Float = 1f

  fun getFontSize2D(): Float = fontSize

  companion object {
    @JvmStatic
    fun getInstance(): UISettings = service()

    /** The fractional-metrics hint for editor text: on when the registry key "editor.text.fractional.metrics" is. */
    @JvmStatic
    fun getEditorFractionalMetricsHint(): Any =
      if (Registry.`is`("editor.text.fractional.metrics", false)) RenderingHints.VALUE_FRACTIONALMETRICS_ON else RenderingHints.VALUE_FRACTIONALMETRICS_OFF

    /** Sets the UI's text smoothing on the graphics. */
    @JvmStatic
    fun setupAntialiasing(g: Graphics) {
      (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AntialiasingType.getKeyForCurrentScope(false))
    }

    /** Makes the component paint its text with the UI's text smoothing. */
    @JvmStatic
    fun setupComponentAntialiasing(component: JComponent) {
      component.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, AntialiasingType.getKeyForCurrentScope(false))
    }
  }
}

fun interface UISettingsListener {
  fun uiSettingsChanged(uiSettings: UISettings)

  companion object {
    @JvmField
    val TOPIC = Topic(UISettingsListener::class.java)
  }
}

/** How text is smoothed; greyscale unless the user chose otherwise. */
enum class AntialiasingType {
  SUBPIXEL, GREYSCALE, OFF;

  companion object {
    /**
     * Ignores inEditor and the chosen type and always answers ON; the platform answers the hint of
     * the type chosen for the UI or the editor.
     */
    @JvmStatic
    fun getKeyForCurrentScope(inEditor: Boolean): Any = RenderingHints.VALUE_TEXT_ANTIALIAS_ON
  }
}
