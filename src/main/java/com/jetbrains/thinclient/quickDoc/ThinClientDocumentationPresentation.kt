/*
 * Supplies the popup header for a thin-client documentation target: a fixed localized title, plus
 * location text and icon read from the target's computed quick-doc info, with every color and
 * attribute hook returning null.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.platform.backend.presentation.TargetPresentation
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import java.awt.Color
import javax.swing.Icon

internal class ThinClientDocumentationPresentation(private val target: ThinClientDocumentationTarget) : TargetPresentation {
  override fun getBackgroundColor(): Color? {
    return null;
  }

  override fun getIcon(): Icon? {
    return null;
  }

  override fun getPresentableText(): String {
    return PlatformFrontendSplitBundle.message("quick.doc.presentation.template")
  }

  override fun getPresentableTextAttributes(): TextAttributes? {
    return null;
  }

  override fun getContainerText(): String? {
    return null;
  }

  override fun getContainerTextAttributes(): TextAttributes? {
    return null;
  }

  override fun getLocationText(): String? {
    // Null whenever the target has no computed info yet, which leaves the location text empty.
    return target.computedQuickDocInfo?.locationText
  }

  override fun getLocationIcon(): Icon? {
    // The icon arrives as a model value and is converted to a Swing icon here.
    return target.computedQuickDocInfo?.locationIcon?.fromModel()
  }
}
