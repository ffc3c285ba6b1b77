// Stand-in for the host platform's icons: headless, an icon is a small empty image.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

/** A small empty image under the name. */
private fun icon(name: String): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name)

/**
 * Every icon here is a blank, transparent 16 by 16 image that carries only its name as
 * description, unlike the platform's AllIcons, which loads real artwork.
 */
object AllIcons {
  object General {
    @JvmField
    val Filter: Icon = icon("Filter")

    @JvmField
    val QuestionDialog: Icon = icon("QuestionDialog")

    @JvmField
    val Information: Icon = icon("Information")

    @JvmField
    val ProjectConfigurable: Icon = icon("ProjectConfigurable")

    @JvmField
    val ContextHelp: Icon = icon("ContextHelp")

    @JvmField
    val Warning: Icon = icon("Warning")

    @JvmField
    val Error: Icon = icon("Error")

    @JvmField
    val GreenCheckmark: Icon = icon("GreenCheckmark")

    @JvmField
    val BalloonWarning: Icon = icon("BalloonWarning")

    @JvmField
    val BalloonError: Icon = icon("BalloonError")

    @JvmField
    val Pin_tab: Icon = icon("Pin_tab")

    @JvmField
    val InspectionsEye: Icon = icon("InspectionsEye")
  }

  object Toolwindows {
    @JvmField
    val ToolWindowProject: Icon = icon("ToolWindowProject")
  }

  @JvmField
  val Empty: Icon = icon("Empty")

  object Actions {
    @JvmField
    val Preview: Icon = icon("Preview")

    @JvmField
    val Lightning: Icon = icon("Lightning")

    @JvmField
    val MoveToWindow: Icon = icon("MoveToWindow")

    @JvmField
    val Refresh: Icon = icon("Refresh")
  }

  object Debugger {
    @JvmField
    val Console: Icon = icon("Console")
  }

  object FileTypes {
    @JvmField
    val Custom: Icon = icon("Custom")

    @JvmField
    val Text: Icon = icon("Text")
  }
}
